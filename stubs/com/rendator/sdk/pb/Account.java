// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// account messages, with only the fields the application uses.
package com.rendator.sdk.pb;

/**
 * Holds settings and event beans as static nested classes; each setter changes the object in place
 * and returns it for chaining, and every String field starts as an empty string.
 */
public final class Account {
    private Account() {
    }

    public static final class AccountSettings {
        private String username = "", domain = "", password = "", authUsername = "", displayName = "", outboundProxy = "";
        /**
         * useRegistrar starts true; useOutbound, the ports, ipVersion and sipTransportType start
         * at false or zero.
         */
        private boolean useRegistrar = true, useOutbound;
        private int minSipPort, maxSipPort, ipVersion, sipTransportType;

        public String getUsername() { return username; }
        public AccountSettings setUsername(String v) { username = v; return this; }
        public String getDomain() { return domain; }
        public AccountSettings setDomain(String v) { domain = v; return this; }
        public String getPassword() { return password; }
        public AccountSettings setPassword(String v) { password = v; return this; }
        public String getAuthUsername() { return authUsername; }
        public AccountSettings setAuthUsername(String v) { authUsername = v; return this; }
        public String getDisplayName() { return displayName; }
        public AccountSettings setDisplayName(String v) { displayName = v; return this; }
        public String getOutboundProxy() { return outboundProxy; }
        public AccountSettings setOutboundProxy(String v) { outboundProxy = v; return this; }
        public boolean getUseRegistrar() { return useRegistrar; }
        public AccountSettings setUseRegistrar(boolean v) { useRegistrar = v; return this; }
        public boolean getUseOutbound() { return useOutbound; }
        public AccountSettings setUseOutbound(boolean v) { useOutbound = v; return this; }
        public int getMinSipPort() { return minSipPort; }
        public AccountSettings setMinSipPort(int v) { minSipPort = v; return this; }
        public int getMaxSipPort() { return maxSipPort; }
        public AccountSettings setMaxSipPort(int v) { maxSipPort = v; return this; }
        public int getIpVersion() { return ipVersion; }
        public AccountSettings setIpVersion(int v) { ipVersion = v; return this; }
        public int getSipTransportType() { return sipTransportType; }
        public AccountSettings setSipTransportType(int v) { sipTransportType = v; return this; }
    }

    public static final class AccountEvents {
        private AccountEvents() {
        }

        /** accountStatus: see SdkStandIn.ACCOUNT_STATUS_*; the SIP code and text of the last REGISTER answer. */
        public static final class AccountStatusChangedEvent {
            private int accountStatus, signalingStatusCode;
            private String signalingResponseText = "";

            public int getAccountStatus() { return accountStatus; }
            public AccountStatusChangedEvent setAccountStatus(int v) { accountStatus = v; return this; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public AccountStatusChangedEvent setSignalingStatusCode(int v) { signalingStatusCode = v; return this; }
            public String getSignalingResponseText() { return signalingResponseText; }
            public AccountStatusChangedEvent setSignalingResponseText(String v) { signalingResponseText = v; return this; }
        }

        /**
         * Has no fields in this stub.
         */
        public static final class LicensingErrorEvent {
        }
    }
}
