// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// SIP presence messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Presence {
    private Presence() {
    }

    public static final class PresenceSubscriptionSettings {
        private int expiresSeconds;
        private int minTimeBeforeResubscribeInSeconds;
        private int maxTimeBeforeResubscribeInSeconds;

        public int getExpiresSeconds() { return expiresSeconds; }
        public PresenceSubscriptionSettings setExpiresSeconds(int v) { expiresSeconds = v; return this; }
        public int getMinTimeBeforeResubscribeInSeconds() { return minTimeBeforeResubscribeInSeconds; }
        public PresenceSubscriptionSettings setMinTimeBeforeResubscribeInSeconds(int v) { minTimeBeforeResubscribeInSeconds = v; return this; }
        public int getMaxTimeBeforeResubscribeInSeconds() { return maxTimeBeforeResubscribeInSeconds; }
        public PresenceSubscriptionSettings setMaxTimeBeforeResubscribeInSeconds(int v) { maxTimeBeforeResubscribeInSeconds = v; return this; }
    }

    public static final class PresenceStatusUpdate {
        private final com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate nano = new com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate();

        public String getNote() { return nano.note; }
        public PresenceStatusUpdate setNote(String v) { nano.note = v; return this; }
        public com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate getNano() { return nano; }
    }

    public static final class PresenceEvents {
        public static final class IncomingPresenceStatusEvent {
            private int status;
            private PresenceStatusUpdate statusUpdate = new PresenceStatusUpdate();
            private String xml = "";

            public int getStatus() { return status; }
            public IncomingPresenceStatusEvent setStatus(int v) { status = v; return this; }
            public PresenceStatusUpdate getStatusUpdate() { return statusUpdate; }
            public IncomingPresenceStatusEvent setStatusUpdate(PresenceStatusUpdate v) { statusUpdate = v; return this; }
            public String getXml() { return xml; }
            public IncomingPresenceStatusEvent setXml(String v) { xml = v; return this; }
        }

        public static final class NewPresenceSubscriptionEvent {
            private int subscriptionType;
            private String remoteAddress = "";

            public int getSubscriptionType() { return subscriptionType; }
            public NewPresenceSubscriptionEvent setSubscriptionType(int v) { subscriptionType = v; return this; }
            public String getRemoteAddress() { return remoteAddress; }
            public NewPresenceSubscriptionEvent setRemoteAddress(String v) { remoteAddress = v; return this; }
        }

        public static final class PresencePublicationSuccessEvent {
        }

        public static final class PresencePublicationFailureEvent {
            private String reason = "";

            public String getReason() { return reason; }
            public PresencePublicationFailureEvent setReason(String v) { reason = v; return this; }
        }

        public static final class PresencePublicationRemoveEvent {
        }

        public static final class PresenceReadyToSendEvent {
        }

        public static final class PresenceSubscriptionEndedEvent {
            private int endReason;
            private int retryTime;

            public int getEndReason() { return endReason; }
            public PresenceSubscriptionEndedEvent setEndReason(int v) { endReason = v; return this; }
            public int getRetryTime() { return retryTime; }
            public PresenceSubscriptionEndedEvent setRetryTime(int v) { retryTime = v; return this; }
        }

        public static final class PresenceSubscriptionStateChangedEvent {
            private int subscriptionState;

            public int getSubscriptionState() { return subscriptionState; }
            public PresenceSubscriptionStateChangedEvent setSubscriptionState(int v) { subscriptionState = v; return this; }
        }
    }
}
