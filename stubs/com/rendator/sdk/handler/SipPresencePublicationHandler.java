// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.pb.Presence;

public interface SipPresencePublicationHandler {
    void onPublicationSuccess(SipPresencePublication api, Presence.PresenceEvents.PresencePublicationSuccessEvent event);

    void onPublicationFailure(SipPresencePublication api, Presence.PresenceEvents.PresencePublicationFailureEvent event);

    void onPublicationRemove(SipPresencePublication api, Presence.PresenceEvents.PresencePublicationRemoveEvent event);
}
