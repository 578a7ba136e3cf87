// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the roster API of an
// XMPP account.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;

public class XmppApiRoster extends HandlerSet<XmppRosterHandler> {
    private final XmppAccount mAccount;

    private XmppApiRoster(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiRoster get(XmppAccount account) {
        return account.api(XmppApiRoster.class, () -> new XmppApiRoster(account));
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public XmppRoster createRoster() {
        return new XmppRoster(this);
    }
}
