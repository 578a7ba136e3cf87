// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one conversation (call).
// It keeps its state, participants and media choice, answers offers with SDP offer/answer rules
// and reports each change to the handlers of its SipConversationApi on the main Looper. A call
// to another account of this phone is connected to that account's conversation (mPeer); any
// other far end is driven through SdkStandIn. An offer lists the audio stream once per codec, in
// the order of preference; the answer takes the first the answering end has. No media flows; the
// statistics count the packets of the time the call has been connected and not on hold.
package com.rendator.sdk;

import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;
import com.rendator.sdk.pb.Conversation.MediaInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SipConversation {
    private final SipConversationApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final boolean mIncoming;
    private final List<String> mParticipants = new ArrayList<>();
    /** Media type -> the app's choice (configureMedia); enabled types only are offered/accepted. */
    private final Map<Integer, MediaInfo> mMedia = new TreeMap<>();
    private final Map<Integer, Boolean> mMediaEnabled = new TreeMap<>();
    private boolean mBestEffortEncryption;
    int mState = SdkStandIn.CONVERSATION_STATE_NONE;
    String mRemoteAddress = "", mRemoteDisplayName = "";
    /** Last offer of the far end waiting for accept(), or null. */
    List<MediaInfo> mRemoteOffer;
    SipConversation mPeer;
    /** For the target of a transfer (REFER): the conversation that gets its progress. */
    private SipConversation mReferrer;
    /** Handle of the conversation this one replaces (outgoing: at the far end; incoming: here), 0 if none. */
    int mReplaces;
    /** The media in use, as last negotiated (this end's view). */
    private volatile List<MediaInfo> mLocalMedia = new ArrayList<>();
    /**
     * Audio time (ms) of the call connected and not on hold before mFlowingSince, and when it last
     * began (-1: not now), by the wall clock the app times calls by.
     */
    private long mFlowedMs, mFlowingSince = -1;
    /** Requests without a visible result (DTMF, sounds, ...), in call order. */
    final List<String> mRequests = new ArrayList<>();

    SipConversation(SipConversationApi api, boolean incoming) {
        mApi = api;
        mIncoming = incoming;
        mMediaEnabled.put(1, true);
    }

    public int handle() {
        return mHandle;
    }

    public SipConversationApi getApi() {
        return mApi;
    }

    public synchronized Conversation.ConversationState getState() {
        return new Conversation.ConversationState().setConversationState(mState);
    }

    public synchronized void addParticipant(String address) {
        mParticipants.add(address);
        mRemoteAddress = address;
    }

    public synchronized void setMediaEnabled(int mediaType, boolean enabled) {
        mMediaEnabled.put(mediaType, enabled);
    }

    public synchronized void configureMedia(MediaInfo mediaInfo) {
        mMedia.put(mediaInfo.getMediaType(), mediaInfo);
    }

    public synchronized void setBestEffortMediaEncryption(boolean bestEffort) {
        mBestEffortEncryption = bestEffort;
    }

    /** Places an outgoing call to the participant added. */
    public void start() {
        SipAccount callee;
        synchronized (this) {
            if (mIncoming || mState != SdkStandIn.CONVERSATION_STATE_NONE || mParticipants.isEmpty())
                return;
            setState(SdkStandIn.CONVERSATION_STATE_LOCAL_ORIGINATED);
            callee = SdkStandIn.findAccount(mApi.getAccount().phone(), mRemoteAddress);
        }
        if (callee != null)
            mPeer = SipConversationApi.get(callee).incoming(this, mApi.getAccount().address(), "", offer(), mReplaces);
    }

    /** Sends 180 Ringing for an incoming call. */
    public void sendRingingResponse() {
        SipConversation peer = mPeer;
        if (mIncoming && mState == SdkStandIn.CONVERSATION_STATE_INCOMING && peer != null)
            peer.remoteRinging();
    }

    /** Answers an incoming call, or the far end's pending media change of a connected one. */
    public void accept() {
        List<MediaInfo> offer;
        synchronized (this) {
            offer = mRemoteOffer;
            if (offer == null || mState == SdkStandIn.CONVERSATION_STATE_ENDED)
                return;
            mRemoteOffer = null;
        }
        SipConversation peer = mPeer;
        List<MediaInfo> answer = answer(offer);
        if (mState != SdkStandIn.CONVERSATION_STATE_CONNECTED) {
            setState(SdkStandIn.CONVERSATION_STATE_CONNECTED);
            if (peer != null)
                peer.setState(SdkStandIn.CONVERSATION_STATE_CONNECTED);
        }
        mediaChanged(answer, offer);
        if (peer != null)
            peer.mediaChanged(mirror(peer, answer), answer);
        SipConversation replaced = mIncoming && mReplaces != 0 ? mApi.getConversation(mReplaces) : null;
        if (replaced != null)
            replaced.ended(SdkStandIn.END_REASON_REPLACED, 0);
    }

    /** Rejects an incoming call with 486 Busy Here. */
    public void reject() {
        reject(486);
    }

    public void reject(int sipCode) {
        ended(SdkStandIn.END_REASON_LOCAL, sipCode);
    }

    /** Redirects an incoming call (302) to destination. */
    public void redirect(String destination, String reason) {
        mRequests.add("redirect " + destination + " " + reason);
        ended(SdkStandIn.END_REASON_REDIRECTED, 302);
    }

    public void end() {
        ended(SdkStandIn.END_REASON_LOCAL, 0);
    }

    /** Offers the media now configured to the far end (re-INVITE), e.g. to hold or add video. */
    public void sendMediaChangeRequest() {
        if (mState != SdkStandIn.CONVERSATION_STATE_CONNECTED)
            return;
        final List<MediaInfo> offer = offer();
        SipConversation peer = mPeer;
        if (peer != null) {
            synchronized (peer) {
                peer.mRemoteOffer = offer;
            }
            final ConversationEvents.ConversationMediaChangeRequestEvent event = new ConversationEvents.ConversationMediaChangeRequestEvent();
            for (MediaInfo mi : offer)
                event.addRemoteMediaInfo(mi);
            peer.mApi.post(h -> h.onConversationMediaChangeRequestEvent(peer, event));
        } else {
            List<MediaInfo> answer = answerOf(offer, null);
            mediaChanged(mirror(this, answer), answer);
        }
    }

    public void startDtmfTone(int tone, boolean playLocally) {
        mRequests.add("dtmf " + tone);
    }

    /** Plays a sound ("file:", "silence:", "seq:...") into the call; returns its handle. */
    public int playSound(String uri, boolean repeat) {
        mRequests.add("playSound " + uri);
        return SdkStandIn.nextHandle();
    }

    public void stopPlaySound() {
        mRequests.add("stopPlaySound");
    }

    /**
     * Statistics of the media in use: an audio channel for the audio stream negotiated, with its
     * codec both ways and the packets each way of its connected, not held time, one a frame.
     */
    public void refreshConversationStatistics(boolean audio, boolean video, boolean jitterBuffer) {
        final Conversation.ConversationStatistics statistics = new Conversation.ConversationStatistics();
        long flowed;
        synchronized (this) {
            flowed = mFlowedMs + (mFlowingSince < 0 ? 0 : System.currentTimeMillis() - mFlowingSince);
        }
        for (MediaInfo mi : mLocalMedia) {
            if (audio && mi.getMediaType() == 1) {
                Conversation.ConversationStatistics.AudioStatistics channel = new Conversation.ConversationStatistics.AudioStatistics();
                channel.getEncoder().setPlname(mi.getAudioCodec().getPlname()).setPlfreq(mi.getAudioCodec().getPlfreq());
                channel.getDecoder().setPlname(mi.getAudioCodec().getPlname()).setPlfreq(mi.getAudioCodec().getPlfreq());
                int frameMs = SipAudio.frameMs(mi.getAudioCodec());
                int packets = frameMs == 0 ? 0 : (int) (flowed / frameMs);
                channel.getStreamDataCounters().setPacketsReceived(packets).setPacketsSent(packets);
                statistics.addAudioChannels(channel);
            }
        }
        final ConversationEvents.ConversationStatisticsUpdatedEvent event = new ConversationEvents.ConversationStatisticsUpdatedEvent()
                .setConversationStatistics(statistics);
        mApi.post(h -> h.onConversationStatisticsUpdatedEvent(this, event));
    }

    /** Blind transfer: asks the far end to call address instead (REFER). */
    public void transfer(String address) {
        refer(address, null);
    }

    /** Attended transfer: asks the far end to take over other's call (REFER with Replaces). */
    public void transfer(SipConversation other) {
        refer(other.mRemoteAddress, other.mPeer);
    }

    /**
     * The far end's side of a REFER: a new conversation of the peer's account to the target,
     * reported to the peer's handlers as a TransferRequestEvent. A far end outside this phone
     * gets the REFER through no one, so nothing follows.
     */
    private void refer(String address, SipConversation replaces) {
        mRequests.add("transfer " + address);
        final SipConversation peer = mPeer;
        if (peer == null || mState != SdkStandIn.CONVERSATION_STATE_CONNECTED)
            return;
        SipConversation target = peer.mApi.newConversation();
        target.addParticipant(address);
        target.mReferrer = this;
        target.mReplaces = replaces == null ? 0 : replaces.handle();
        final ConversationEvents.TransferRequestEvent event = new ConversationEvents.TransferRequestEvent()
                .setTransferTargetConversation(target.handle()).setTransferTargetAddress(address);
        peer.mApi.post(h -> h.onTransferRequestEvent(peer, event));
    }

    /** Calls the transfer target this conversation was made for (202 Accepted to the REFER). */
    public void acceptIncomingTransferRequest() {
        if (mReferrer == null)
            return;
        start();
    }

    public void rejectIncomingTransferRequest() {
        if (mReferrer == null || mState != SdkStandIn.CONVERSATION_STATE_NONE)
            return;
        progress(1340, 603);
        mReferrer = null;
        mState = SdkStandIn.CONVERSATION_STATE_ENDED;
        mApi.remove(this);
    }

    /** Transfer progress to the conversation that asked for this transfer: 1320 done, 1340 failed. */
    private void progress(int type, int sipCode) {
        final SipConversation referrer = mReferrer;
        if (referrer != null)
            referrer.transferProgress(type, sipCode);
    }

    /**
     * The far end's report on the transfer this conversation asked for (NOTIFY of the REFER):
     * 1320 done, 1340 failed. A far end outside this phone reports only what a test has it say.
     */
    void transferProgress(int type, int sipCode) {
        final ConversationEvents.TransferProgressEvent event = new ConversationEvents.TransferProgressEvent()
                .setProgressEventType(type).setSipResponseCode(sipCode);
        mApi.post(h -> h.onTransferProgressEvent(this, event));
    }

    // --- far end, called by the peer conversation or SdkStandIn ---

    void remoteRinging() {
        if (!mIncoming && mState == SdkStandIn.CONVERSATION_STATE_LOCAL_ORIGINATED)
            setState(SdkStandIn.CONVERSATION_STATE_EARLY);
    }

    /** The far end answers an outgoing call, accepting what was offered. */
    void remoteAnswer() {
        if (mIncoming || (mState != SdkStandIn.CONVERSATION_STATE_LOCAL_ORIGINATED && mState != SdkStandIn.CONVERSATION_STATE_EARLY))
            return;
        List<MediaInfo> answer = answerOf(offer(), null);
        setState(SdkStandIn.CONVERSATION_STATE_CONNECTED);
        mediaChanged(mirror(this, answer), answer);
    }

    /** Ends this conversation and, as a remote end, its peer. */
    void ended(int reason, int sipCode) {
        SipConversation peer;
        synchronized (this) {
            if (mState == SdkStandIn.CONVERSATION_STATE_ENDED)
                return;
            mState = SdkStandIn.CONVERSATION_STATE_ENDED;
            peer = mPeer;
        }
        mApi.remove(this);
        progress(1340, sipCode != 0 ? sipCode : 487);
        final ConversationEvents.ConversationEndedEvent event = new ConversationEvents.ConversationEndedEvent()
                .setEndReason(reason).setSipResponseCode(sipCode);
        mApi.post(h -> h.onConversationEndedEvent(this, event));
        if (peer != null)
            peer.ended(reason == SdkStandIn.END_REASON_REDIRECTED ? reason : SdkStandIn.END_REASON_REMOTE, sipCode);
    }

    // --- media ---

    private synchronized void setState(int state) {
        mState = state;
        final ConversationEvents.ConversationStateChangedEvent event = new ConversationEvents.ConversationStateChangedEvent()
                .setConversationState(state).setRemoteAddress(mRemoteAddress).setRemoteDisplayName(mRemoteDisplayName);
        mApi.post(h -> h.onConversationStateChangedEvent(this, event));
        if (state == SdkStandIn.CONVERSATION_STATE_CONNECTED) {
            progress(1320, 200);
            mReferrer = null;
        }
    }

    private void mediaChanged(List<MediaInfo> local, List<MediaInfo> remote) {
        mLocalMedia = local;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (mFlowingSince >= 0)
                mFlowedMs += now - mFlowingSince;
            mFlowingSince = held(local) || held(remote) ? -1 : now;
        }
        final ConversationEvents.ConversationMediaChangedEvent event = new ConversationEvents.ConversationMediaChangedEvent()
                .setLocalHold(held(local)).setRemoteHold(held(remote));
        for (MediaInfo mi : local)
            event.addLocalMediaInfo(mi);
        for (MediaInfo mi : remote)
            event.addRemoteMediaInfo(mi);
        mApi.post(h -> h.onConversationMediaChangedEvent(this, event));
    }

    private static boolean held(List<MediaInfo> media) {
        for (MediaInfo mi : media)
            if (mi.getMediaType() == 1)
                return mi.getMediaDirection() == 2 || mi.getMediaDirection() == 4;
        return false;
    }

    /**
     * The enabled media with the app's choice of direction (default sendrecv) and encryption, the
     * audio with the codecs the app enabled.
     */
    private synchronized List<MediaInfo> offer() {
        List<MediaInfo> offer = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : mMediaEnabled.entrySet())
            if (e.getValue())
                offer.add(copy(mMedia.get(e.getKey()), e.getKey(), 0));
        return withCodecs(offer, codecs(this));
    }

    /** The media with its audio stream listed once per codec, in the order given (none given: once). */
    static List<MediaInfo> withCodecs(List<MediaInfo> media, List<Conversation.AudioCodec> codecs) {
        List<MediaInfo> offer = new ArrayList<>();
        for (MediaInfo mi : media) {
            if (mi.getMediaType() != 1 || codecs.isEmpty())
                offer.add(mi);
            else
                for (Conversation.AudioCodec c : codecs)
                    offer.add(copy(mi, 1, 0).setAudioCodec(c));
        }
        return offer;
    }

    /** The audio codecs of a side: the enabled ones of its phone; null side (a far end): all the engine's. */
    private static List<Conversation.AudioCodec> codecs(SipConversation side) {
        if (side == null)
            return SipAudio.allCodecs();
        SipAudio audio = SipAudioAndroid.get(side.mApi.getAccount().phone());
        return audio.enabledCodecs();
    }

    private List<MediaInfo> answer(List<MediaInfo> offer) {
        return answerOf(offer, this);
    }

    /**
     * Answer of a side (null: a far end taking everything sendrecv) to an offer: per stream, the
     * first codec offered the side has.
     */
    private static List<MediaInfo> answerOf(List<MediaInfo> offer, SipConversation side) {
        List<MediaInfo> answer = new ArrayList<>();
        List<Conversation.AudioCodec> codecs = codecs(side);
        Set<Integer> answered = new HashSet<>();
        for (MediaInfo o : offer) {
            if (answered.contains(o.getMediaType()) || (!o.getAudioCodec().getPlname().isEmpty() && !SipAudio.holds(codecs, o.getAudioCodec())))
                continue;
            MediaInfo own = null;
            if (side != null) {
                synchronized (side) {
                    Boolean enabled = side.mMediaEnabled.get(o.getMediaType());
                    if (enabled == null || !enabled)
                        continue;
                    own = side.mMedia.get(o.getMediaType());
                }
            }
            int wanted = own == null || own.getMediaDirection() == 0 ? 1 : own.getMediaDirection();
            boolean send = (wanted == 1 || wanted == 2) && (o.getMediaDirection() == 1 || o.getMediaDirection() == 3);
            boolean recv = (wanted == 1 || wanted == 3) && (o.getMediaDirection() == 1 || o.getMediaDirection() == 2);
            MediaInfo a = copy(own == null ? o : own, o.getMediaType(), send && recv ? 1 : send ? 2 : recv ? 3 : 4);
            if (!o.getAudioCodec().getPlname().isEmpty())
                a.setAudioCodec(o.getAudioCodec());
            if (!o.getVideoCodec().getPlname().isEmpty())
                a.setVideoCodec(o.getVideoCodec());
            answer.add(a);
            answered.add(o.getMediaType());
        }
        return answer;
    }

    /** The offering side's view of an answer: its own choice with the direction seen from its end. */
    private static List<MediaInfo> mirror(SipConversation side, List<MediaInfo> answer) {
        List<MediaInfo> local = new ArrayList<>();
        for (MediaInfo a : answer) {
            int d = a.getMediaDirection();
            MediaInfo own;
            synchronized (side) {
                own = side.mMedia.get(a.getMediaType());
            }
            local.add(copy(own == null ? a : own, a.getMediaType(), d == 2 ? 3 : d == 3 ? 2 : d)
                    .setAudioCodec(a.getAudioCodec()).setVideoCodec(a.getVideoCodec()));
        }
        return local;
    }

    /** A new MediaInfo from mi (may be null) with this type and direction (0: mi's, else sendrecv). */
    private static MediaInfo copy(MediaInfo mi, int type, int direction) {
        MediaInfo c = new MediaInfo().setMediaType(type).setMediaDirection(1);
        Conversation.MediaEncryptionOptions enc = new Conversation.MediaEncryptionOptions().setMediaEncryptionMode(1);
        if (mi != null) {
            if (mi.getMediaDirection() != 0)
                c.setMediaDirection(mi.getMediaDirection());
            if (mi.getMediaEncryptionOptions().getMediaEncryptionMode() != 0)
                enc = mi.getMediaEncryptionOptions();
            c.setAudioCodec(mi.getAudioCodec()).setVideoCodec(mi.getVideoCodec());
        }
        if (direction != 0)
            c.setMediaDirection(direction);
        return c.setMediaEncryptionOptions(enc);
    }
}
