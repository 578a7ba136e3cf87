// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// busy lamp field messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds busy lamp field settings, remote-line state and event beans, with chaining setters and
 * live backing lists.
 */
public final class Busylampfield {
    private Busylampfield() {
    }

    public static final class BusyLampFieldRemoteLineSetSettings {
        /**
         * Settings live in a nano message object created with each wrapper; getNano returns that
         * same object, so later adds show through it.
         */
        private final com.rendator.sdk.pb.nano.Busylampfield.BusyLampFieldRemoteLineSetSettings nano = new com.rendator.sdk.pb.nano.Busylampfield.BusyLampFieldRemoteLineSetSettings();

        public BusyLampFieldRemoteLineSetSettings addAllowedBargeInModes(int v) {
            // Grows the array by one and stores v last, so each call copies the whole array; it
            // relies on allowedBargeInModes being non-null.
            int[] m = java.util.Arrays.copyOf(nano.allowedBargeInModes, nano.allowedBargeInModes.length + 1);
            m[m.length - 1] = v;
            nano.allowedBargeInModes = m;
            return this;
        }
        public BusyLampFieldRemoteLineSetSettings setAllowedSilentAlertMode(boolean v) { nano.allowedSilentAlertMode = v; return this; }
        public com.rendator.sdk.pb.nano.Busylampfield.BusyLampFieldRemoteLineSetSettings getNano() { return nano; }
    }

    public static final class BusyLampFieldRemoteLineCallInfo {
        private String remoteLineHandle = "";
        private Phone.DialogInfo dialog = new Phone.DialogInfo();
        private boolean isHeld;
        private boolean isParked;

        public String getRemoteLineHandle() { return remoteLineHandle; }
        public BusyLampFieldRemoteLineCallInfo setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
        public Phone.DialogInfo getDialog() { return dialog; }
        public BusyLampFieldRemoteLineCallInfo setDialog(Phone.DialogInfo v) { dialog = v; return this; }
        public boolean getIsHeld() { return isHeld; }
        public BusyLampFieldRemoteLineCallInfo setIsHeld(boolean v) { isHeld = v; return this; }
        public boolean getIsParked() { return isParked; }
        public BusyLampFieldRemoteLineCallInfo setIsParked(boolean v) { isParked = v; return this; }
    }

    public static final class BusyLampFieldRemoteLineState {
        private String remoteLineHandle = "";
        private final List<BusyLampFieldRemoteLineCallInfo> calls = new ArrayList<>();

        public String getRemoteLineHandle() { return remoteLineHandle; }
        public BusyLampFieldRemoteLineState setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
        public List<BusyLampFieldRemoteLineCallInfo> getCallsList() { return calls; }
        public int getCallsCount() { return calls.size(); }
        public BusyLampFieldRemoteLineCallInfo getCalls(int i) { return calls.get(i); }
        public BusyLampFieldRemoteLineState addCalls(BusyLampFieldRemoteLineCallInfo v) { calls.add(v); return this; }
    }

    public static final class BusyLampFieldEvents {
        public static final class ErrorEvent {
            private String remoteLine = "";
            private String errorText = "";

            public String getRemoteLine() { return remoteLine; }
            public ErrorEvent setRemoteLine(String v) { remoteLine = v; return this; }
            public String getErrorText() { return errorText; }
            public ErrorEvent setErrorText(String v) { errorText = v; return this; }
        }

        public static final class RemoteLineNewSubscriptionEvent {
            private String remoteLineHandle = "";

            public String getRemoteLineHandle() { return remoteLineHandle; }
            public RemoteLineNewSubscriptionEvent setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
        }

        public static final class RemoteLineStateChangedEvent {
            private String remoteLineHandle = "";

            public String getRemoteLineHandle() { return remoteLineHandle; }
            public RemoteLineStateChangedEvent setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
        }

        public static final class RemoteLineSubscriptionEndedEvent {
            private String remoteLineHandle = "";

            public String getRemoteLineHandle() { return remoteLineHandle; }
            public RemoteLineSubscriptionEndedEvent setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
        }

        public static final class RemoteLineSubscriptionStateChangedEvent {
            private String remoteLineHandle = "";
            private int subscriptionState;

            public String getRemoteLineHandle() { return remoteLineHandle; }
            public RemoteLineSubscriptionStateChangedEvent setRemoteLineHandle(String v) { remoteLineHandle = v; return this; }
            public int getSubscriptionState() { return subscriptionState; }
            public RemoteLineSubscriptionStateChangedEvent setSubscriptionState(int v) { subscriptionState = v; return this; }
        }
    }
}
