// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a set of shared call
// appearances. It keeps the appearances and their (empty, without a server) call lists; calls
// made or taken over on an appearance become conversations of the account.
package com.rendator.sdk;

import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Sharedcallappearance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipSca {
    private final SipScaApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final Sharedcallappearance.SharedCallAppearanceSetSettings mSettings;
    private final Map<String, Sharedcallappearance.SharedCallAppearanceSettings> mAppearances = new ConcurrentHashMap<>();
    private boolean mStarted;

    SipSca(SipScaApi api, Sharedcallappearance.SharedCallAppearanceSetSettings settings) {
        mApi = api;
        mSettings = settings;
    }

    public int handle() {
        return mHandle;
    }

    public void addSharedCallAppearance(String sca, Sharedcallappearance.SharedCallAppearanceSettings settings) {
        mAppearances.put(sca, settings);
    }

    public void start() {
        mStarted = true;
    }

    /** State of a shared line: no calls, without a server. */
    public Sharedcallappearance.SharedCallAppearanceState getLineState(String sca) {
        return new Sharedcallappearance.SharedCallAppearanceState();
    }

    /** The appearance number an Alert-Info header carries ("...;appearance=2"), 0 if none. */
    public int getAppearanceForScapCall(String alertInfoHeader) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("appearance=(\\d+)").matcher(alertInfoHeader == null ? "" : alertInfoHeader);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public int makeCall(String sca, String to, Conversation.MediaInfo media) {
        return newCall(to, media);
    }

    /** Calls the conference (factory) uri; returns the handle of the new conversation. */
    public int makeConferenceCall(String conferenceUri, List<String> participants, Conversation.MediaInfo media) {
        return newCall(conferenceUri, media);
    }

    public void makeExclusive(String sca, int callHandle, boolean exclusive) {
    }

    public void scapHold(String sca, int callHandle) {
    }

    public int scapBridgeIn(String sca, int appearance, Conversation.MediaInfo media) {
        return newCall(sca, media);
    }

    public int scapJoin(String sca, int appearance, Conversation.MediaInfo media) {
        return newCall(sca, media);
    }

    public int scapUnhold(String sca, int appearance, Conversation.MediaInfo media) {
        return newCall(sca, media);
    }

    private int newCall(String to, Conversation.MediaInfo media) {
        SipConversation c = SipConversationApi.get(mApi.getAccount()).newConversation();
        c.addParticipant(to);
        c.configureMedia(media);
        c.start();
        return c.handle();
    }
}
