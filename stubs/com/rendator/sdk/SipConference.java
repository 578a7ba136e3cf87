// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a conference of
// conversations. No media is mixed; it keeps which conversations take part.
package com.rendator.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConference {
    private final SipConversationApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final List<SipConversation> mConversations = new CopyOnWriteArrayList<>();

    SipConference(SipConversationApi api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public SipConversationApi getApi() {
        return mApi;
    }

    public void addConversation(SipConversation conversation) {
        if (!mConversations.contains(conversation))
            mConversations.add(conversation);
    }

    public void removeConversation(SipConversation conversation) {
        mConversations.remove(conversation);
    }

    public List<SipConversation> getConversations() {
        return mConversations;
    }

    /** Ends every conversation of the conference. */
    public void end() {
        for (SipConversation c : mConversations)
            c.end();
        mConversations.clear();
    }
}
