// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: an XMPP roster. It
// keeps the contacts subscribed to; their presence comes only from SdkStandIn.buddyPresence.
package com.rendator.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XmppRoster {
    private final XmppApiRoster mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    /** jid -> display name of the contacts subscribed to. */
    private final Map<String, String> mSubscribed = new ConcurrentHashMap<>();

    XmppRoster(XmppApiRoster api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public XmppApiRoster getApi() {
        return mApi;
    }

    public void subscribePresence(String jid, String displayName, String message, List<String> groups) {
        mSubscribed.put(jid, displayName);
    }

    public void unsubscribePresence(String jid) {
        mSubscribed.remove(jid);
    }

    boolean isSubscribed(String jid) {
        return mSubscribed.containsKey(jid);
    }

    public void cancelAcceptedSubscription(String jid, String reason) {
    }
}
