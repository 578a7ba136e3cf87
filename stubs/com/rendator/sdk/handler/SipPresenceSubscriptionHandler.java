// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.pb.Presence;

public interface SipPresenceSubscriptionHandler {
    void onIncomingPresenceStatusEvent(SipPresenceSubscription api, Presence.PresenceEvents.IncomingPresenceStatusEvent event);

    void onNewPresenceSubscriptionEvent(SipPresenceSubscription api, Presence.PresenceEvents.NewPresenceSubscriptionEvent event);

    void onPresenceReadyToSendEvent(SipPresenceSubscription api, Presence.PresenceEvents.PresenceReadyToSendEvent event);

    void onPresenceSubscriptionEndedEvent(SipPresenceSubscription api, Presence.PresenceEvents.PresenceSubscriptionEndedEvent event);

    void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription api, Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent event);
}
