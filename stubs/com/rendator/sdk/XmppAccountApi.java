// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: creates XMPP accounts.
package com.rendator.sdk;

import com.rendator.sdk.pb.Xmppaccount;

public class XmppAccountApi {
    private XmppAccountApi() {
    }

    public static XmppAccountApi get(Phone phone) {
        return phone.api(XmppAccountApi.class, XmppAccountApi::new);
    }

    public XmppAccount newAccount(Xmppaccount.XmppAccountSettings settings) {
        return new XmppAccount(settings);
    }
}
