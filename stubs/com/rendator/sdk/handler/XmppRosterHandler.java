// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster;

/**
 * Six void callbacks, each taking the XmppRoster instance and an event; none has a default body.
 */
public interface XmppRosterHandler {
    void onXmppRosterUpdateEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event);

    void onXmppRosterUpdateFailedEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event);

    void onXmppRosterPresenceEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event);

    void onXmppRosterErrorEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event);

    void onXmppRosterSubscriptionRequestEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);

    void onXmppRosterUnsubscriptionRequestEvent(XmppRoster api, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);
}
