package com.lanvino.common.controller.collaboration.utils.matcher;

import android.text.TextUtils;

/**
 * What a participant is matched by: a SIP number, an XMPP JID, or both. Keys with equal fields are
 * equal, so they can key the match cache.
 */
public class MatcherKey {
    public String sipNumber;
    public String xmppJid;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MatcherKey))
        {
            return false;
        }
        MatcherKey k = (MatcherKey) o;
        return TextUtils.equals(sipNumber, k.sipNumber) && TextUtils.equals(xmppJid, k.xmppJid);
    }

    @Override
    public int hashCode()
    {
        return (sipNumber == null ? 0 : sipNumber.hashCode()) * 31 + (xmppJid == null ? 0 : xmppJid.hashCode());
    }
}
