// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a conference of
// conversations, mixed here or held by a conference server. No media is mixed; it keeps which
// conversations take part, and asks each one added to a server's conference to join it there.
package com.rendator.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConference {
    private final SipConversationApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final List<SipConversation> mConversations = new CopyOnWriteArrayList<>();
    /** The conference server's URI (null: mixed here) and the conference id there (-1: none). */
    private final String mServerUri;
    private final int mConferenceId;

    SipConference(SipConversationApi api, String serverUri, int conferenceId) {
        mApi = api;
        mServerUri = serverUri;
        mConferenceId = conferenceId;
    }

    public int handle() {
        return mHandle;
    }

    public SipConversationApi getApi() {
        return mApi;
    }

    public void addConversation(SipConversation conversation) {
        if (!mConversations.contains(conversation)) {
            mConversations.add(conversation);
            if (mServerUri != null)
                conversation.mRequests.add("conference " + mServerUri + (mConferenceId == -1 ? "" : " id " + mConferenceId));
        }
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
