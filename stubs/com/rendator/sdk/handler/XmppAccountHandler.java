// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.pb.Xmppaccount;

public interface XmppAccountHandler {
    void onXmppAccountStatusChangedEvent(XmppAccount account, Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent event);
}
