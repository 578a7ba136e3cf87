// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the conversations (calls)
// of one account, keyed by handle, and their handlers.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipConversationApi {
    private final SipAccount mAccount;
    private final List<SipConversationHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, SipConversation> mConversations = new ConcurrentHashMap<>();
    private Conversation.ConversationSettings mDefaultSettings = new Conversation.ConversationSettings();

    private SipConversationApi(SipAccount account) {
        mAccount = account;
    }

    public static SipConversationApi get(SipAccount account) {
        return account.api(SipConversationApi.class, () -> new SipConversationApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public void addHandler(SipConversationHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(SipConversationHandler handler) {
        mHandlers.remove(handler);
    }

    public void setDefaultSettings(Conversation.ConversationSettings settings) {
        mDefaultSettings = settings;
    }

    public SipConversation newConversation() {
        SipConversation c = new SipConversation(this, false);
        add(c);
        return c;
    }

    /** Null once the conversation has ended. */
    public SipConversation getConversation(int handle) {
        return mConversations.get(handle);
    }

    /** A conference that mixes the conversations added to it. */
    public SipConference newConference() {
        return new SipConference(this, null, -1);
    }

    /** A conference held by the conference server at serverUri (conference id, -1 for none), which the conversations added to it join. */
    public SipConference newConference(String serverUri, int conferenceId) {
        return new SipConference(this, serverUri, conferenceId);
    }

    private void add(SipConversation c) {
        mConversations.put(c.handle(), c);
        SdkStandIn.sConversations.put(c.handle(), c);
    }

    void remove(SipConversation c) {
        mConversations.remove(c.handle());
        SdkStandIn.sConversations.remove(c.handle());
    }

    /**
     * A call arriving at this account; caller is the calling conversation when it is one of this
     * phone, replaces the handle of the conversation of this account it takes over (0: none).
     */
    SipConversation incoming(SipConversation caller, String remoteAddress, String remoteDisplayName, List<Conversation.MediaInfo> offer, int replaces) {
        final SipConversation c = new SipConversation(this, true);
        c.mPeer = caller;
        c.mRemoteAddress = remoteAddress;
        c.mRemoteDisplayName = remoteDisplayName == null ? "" : remoteDisplayName;
        c.mRemoteOffer = offer;
        c.mState = SdkStandIn.CONVERSATION_STATE_INCOMING;
        c.mReplaces = replaces;
        add(c);
        final Conversation.ConversationEvents.NewConversationEvent event = new Conversation.ConversationEvents.NewConversationEvent()
                .setConversationType(replaces != 0 ? 1230 : 1200).setConversationToReplace(replaces).setRemoteAddress(c.mRemoteAddress).setRemoteDisplayName(c.mRemoteDisplayName)
                .setLocalAddress(mAccount.address());
        for (Conversation.MediaInfo mi : offer)
            event.addRemoteMediaInfo(mi);
        post(h -> h.onNewConversationEvent(c, event));
        return c;
    }

    void post(Consumer<SipConversationHandler> call) {
        SdkStandIn.post(mHandlers, call);
    }
}
