// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the roster API of an
// XMPP account; it hands the presence of a subscribed contact to its handlers on the main Looper.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster;

public class XmppApiRoster extends HandlerSet<XmppRosterHandler> {
    private final XmppAccount mAccount;
    private XmppRoster mRoster;

    private XmppApiRoster(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiRoster get(XmppAccount account) {
        return account.api(XmppApiRoster.class, () -> new XmppApiRoster(account));
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public synchronized XmppRoster createRoster() {
        mRoster = new XmppRoster(this);
        return mRoster;
    }

    /** The contact jid, subscribed to in the last roster made, shows this canned status and note. */
    synchronized void presence(String jid, int cannedStatus, String note) {
        if (mRoster == null || !mRoster.isSubscribed(jid))
            throw new IllegalStateException("no subscription to " + jid);
        final XmppRoster roster = mRoster;
        final Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event = new Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent()
                .setRosterItem(new Xmpproster.RosterItem().setAddress(jid))
                .setCompositeCannedPresence(new Xmpproster.XmppCannedPresence().setStatus(cannedStatus).setNote(note));
        SdkStandIn.post(mHandlers, h -> h.onXmppRosterPresenceEvent(roster, event));
    }
}
