// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// XMPP account messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds mutable beans for XMPP account settings and a status-changed event with a numeric status,
 * an error code and error text, where every string starts empty and each setter returns the same
 * object.
 */
public final class Xmppaccount {
    private Xmppaccount() {
    }

    public static final class XmppAccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";
        private String resource = "";

        public String getUsername() { return username; }
        public XmppAccountSettings setUsername(String v) { username = v; return this; }
        public String getDomain() { return domain; }
        public XmppAccountSettings setDomain(String v) { domain = v; return this; }
        public String getPassword() { return password; }
        public XmppAccountSettings setPassword(String v) { password = v; return this; }
        public String getResource() { return resource; }
        public XmppAccountSettings setResource(String v) { resource = v; return this; }
    }

    public static final class XmppAccountEvents {
        public static final class XmppAccountStatusChangedEvent {
            private int accountStatus;
            private int errorCode;
            private String errorText = "";

            public int getAccountStatus() { return accountStatus; }
            public XmppAccountStatusChangedEvent setAccountStatus(int v) { accountStatus = v; return this; }
            public int getErrorCode() { return errorCode; }
            public XmppAccountStatusChangedEvent setErrorCode(int v) { errorCode = v; return this; }
            public String getErrorText() { return errorText; }
            public XmppAccountStatusChangedEvent setErrorText(String v) { errorText = v; return this; }
        }
    }
}
