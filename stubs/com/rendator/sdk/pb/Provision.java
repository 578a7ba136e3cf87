// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// RCS provisioning messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Provision {
    private Provision() {
    }

    public static final class RcsProvisionSettings {
        private String httpUrl = "";
        private String httpsUrl = "";
        private String username = "";
        private String password = "";
        private String IMSI = "";
        private String rcsVersion = "";
        private String IMEI = "";
        private String friendlyDeviceName = "";
        private String terminalSwVersion = "";
        private String clientVendor = "";
        private String clientVersion = "";
        private String terminalModel = "";
        private String terminalVendor = "";

        public String getHttpUrl() { return httpUrl; }
        public RcsProvisionSettings setHttpUrl(String v) { httpUrl = v; return this; }
        public String getHttpsUrl() { return httpsUrl; }
        public RcsProvisionSettings setHttpsUrl(String v) { httpsUrl = v; return this; }
        public String getUsername() { return username; }
        public RcsProvisionSettings setUsername(String v) { username = v; return this; }
        public String getPassword() { return password; }
        public RcsProvisionSettings setPassword(String v) { password = v; return this; }
        public String getIMSI() { return IMSI; }
        public RcsProvisionSettings setIMSI(String v) { IMSI = v; return this; }
        public String getRcsVersion() { return rcsVersion; }
        public RcsProvisionSettings setRcsVersion(String v) { rcsVersion = v; return this; }
        public String getIMEI() { return IMEI; }
        public RcsProvisionSettings setIMEI(String v) { IMEI = v; return this; }
        public String getFriendlyDeviceName() { return friendlyDeviceName; }
        public RcsProvisionSettings setFriendlyDeviceName(String v) { friendlyDeviceName = v; return this; }
        public String getTerminalSwVersion() { return terminalSwVersion; }
        public RcsProvisionSettings setTerminalSwVersion(String v) { terminalSwVersion = v; return this; }
        public String getClientVendor() { return clientVendor; }
        public RcsProvisionSettings setClientVendor(String v) { clientVendor = v; return this; }
        public String getClientVersion() { return clientVersion; }
        public RcsProvisionSettings setClientVersion(String v) { clientVersion = v; return this; }
        public String getTerminalModel() { return terminalModel; }
        public RcsProvisionSettings setTerminalModel(String v) { terminalModel = v; return this; }
        public String getTerminalVendor() { return terminalVendor; }
        public RcsProvisionSettings setTerminalVendor(String v) { terminalVendor = v; return this; }
    }

    public static final class ProvisionEvents {
        public static final class RcsProvisionStatusChangedEvent {
            private int status;

            public int getStatus() { return status; }
            public RcsProvisionStatusChangedEvent setStatus(int v) { status = v; return this; }
        }

        public static final class RcsProvisionUserMessageEvent {
            private String title = "";
            private String message = "";
            private boolean showAcceptButton;
            private boolean showRejectButton;

            public String getTitle() { return title; }
            public RcsProvisionUserMessageEvent setTitle(String v) { title = v; return this; }
            public String getMessage() { return message; }
            public RcsProvisionUserMessageEvent setMessage(String v) { message = v; return this; }
            public boolean getShowAcceptButton() { return showAcceptButton; }
            public RcsProvisionUserMessageEvent setShowAcceptButton(boolean v) { showAcceptButton = v; return this; }
            public boolean getShowRejectButton() { return showRejectButton; }
            public RcsProvisionUserMessageEvent setShowRejectButton(boolean v) { showRejectButton = v; return this; }
        }
    }
}
