// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// shared call appearance messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds plain mutable beans for shared call appearance settings, call info, state and events, each
 * with fluent setters that return the same object so calls can be chained. String fields start as
 * empty strings rather than null, and each call info starts with its own new DialogInfo. The state
 * object keeps its calls in insertion order and hands out the backing list itself, so adding to
 * that list changes the state. Every event carries only a handle string, and the error event also
 * carries error text.
 */
public final class Sharedcallappearance {
    private Sharedcallappearance() {
    }

    public static final class SharedCallAppearanceSetSettings {
        private String conferenceFactoryUri = "";
        private String scapHoldUri = "";

        public String getConferenceFactoryUri() { return conferenceFactoryUri; }
        public SharedCallAppearanceSetSettings setConferenceFactoryUri(String v) { conferenceFactoryUri = v; return this; }
        public String getScapHoldUri() { return scapHoldUri; }
        public SharedCallAppearanceSetSettings setScapHoldUri(String v) { scapHoldUri = v; return this; }
    }

    public static final class SharedCallAppearanceSettings {
        private boolean allowMakeExclusiveCalls;
        private boolean allowScapBridgeIn;
        private boolean allowScapHoldJoin;

        public boolean getAllowMakeExclusiveCalls() { return allowMakeExclusiveCalls; }
        public SharedCallAppearanceSettings setAllowMakeExclusiveCalls(boolean v) { allowMakeExclusiveCalls = v; return this; }
        public boolean getAllowScapBridgeIn() { return allowScapBridgeIn; }
        public SharedCallAppearanceSettings setAllowScapBridgeIn(boolean v) { allowScapBridgeIn = v; return this; }
        public boolean getAllowScapHoldJoin() { return allowScapHoldJoin; }
        public SharedCallAppearanceSettings setAllowScapHoldJoin(boolean v) { allowScapHoldJoin = v; return this; }
    }

    public static final class SharedCallAppearanceCallInfo {
        private Phone.DialogInfo dialog = new Phone.DialogInfo();
        private boolean isHeld;
        private boolean isParked;
        private boolean isScapHeld;
        private String sharedCallAppearanceHandle = "";

        public Phone.DialogInfo getDialog() { return dialog; }
        public SharedCallAppearanceCallInfo setDialog(Phone.DialogInfo v) { dialog = v; return this; }
        public boolean getIsHeld() { return isHeld; }
        public SharedCallAppearanceCallInfo setIsHeld(boolean v) { isHeld = v; return this; }
        public boolean getIsParked() { return isParked; }
        public SharedCallAppearanceCallInfo setIsParked(boolean v) { isParked = v; return this; }
        public boolean getIsScapHeld() { return isScapHeld; }
        public SharedCallAppearanceCallInfo setIsScapHeld(boolean v) { isScapHeld = v; return this; }
        public String getSharedCallAppearanceHandle() { return sharedCallAppearanceHandle; }
        public SharedCallAppearanceCallInfo setSharedCallAppearanceHandle(String v) { sharedCallAppearanceHandle = v; return this; }
    }

    public static final class SharedCallAppearanceState {
        private final List<SharedCallAppearanceCallInfo> calls = new ArrayList<>();

        public List<SharedCallAppearanceCallInfo> getCallsList() { return calls; }
        public int getCallsCount() { return calls.size(); }
        public SharedCallAppearanceCallInfo getCalls(int i) { return calls.get(i); }
        public SharedCallAppearanceState addCalls(SharedCallAppearanceCallInfo v) { calls.add(v); return this; }
    }

    public static final class SharedCallAppearanceEvents {
        public static final class ErrorEvent {
            private String sipSharedCallAppearanceHandle = "";
            private String errorText = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public ErrorEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
            public String getErrorText() { return errorText; }
            public ErrorEvent setErrorText(String v) { errorText = v; return this; }
        }

        public static final class SharedCallAppearanceNewSubscriptionEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceNewSubscriptionEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }

        public static final class SharedCallAppearanceSubscriptionEndedEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceSubscriptionEndedEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }

        public static final class SharedCallAppearanceSubscriptionStateChangedEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceSubscriptionStateChangedEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }

        public static final class SharedCallAppearanceStateChangedEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceStateChangedEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }

        public static final class SharedCallAppearanceMakeExclusiveSuccessEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceMakeExclusiveSuccessEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }

        public static final class SharedCallAppearanceMakeExclusiveFailureEvent {
            private String sipSharedCallAppearanceHandle = "";

            public String getSipSharedCallAppearanceHandle() { return sipSharedCallAppearanceHandle; }
            public SharedCallAppearanceMakeExclusiveFailureEvent setSipSharedCallAppearanceHandle(String v) { sipSharedCallAppearanceHandle = v; return this; }
        }
    }
}
