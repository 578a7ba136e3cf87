// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a set of monitored
// remote lines. It keeps the lines and their (empty, without a server) call lists; calls picked
// up or joined from a line become conversations of the account.
package com.rendator.sdk;

import com.rendator.sdk.pb.Busylampfield;
import com.rendator.sdk.pb.Conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipBusyLampField {
    private final SipBusyLampFieldApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final Busylampfield.BusyLampFieldRemoteLineSetSettings mSettings;
    private final Map<String, Busylampfield.BusyLampFieldRemoteLineState> mLines = new ConcurrentHashMap<>();
    private boolean mStarted;

    SipBusyLampField(SipBusyLampFieldApi api, Busylampfield.BusyLampFieldRemoteLineSetSettings settings) {
        mApi = api;
        mSettings = settings;
    }

    public int handle() {
        return mHandle;
    }

    public void addRemoteLine(String remoteLine) {
        mLines.put(remoteLine, new Busylampfield.BusyLampFieldRemoteLineState().setRemoteLineHandle(remoteLine));
    }

    public void start() {
        mStarted = true;
    }

    public void end() {
        mStarted = false;
    }

    public Busylampfield.BusyLampFieldRemoteLineState getLineState(String remoteLine) {
        Busylampfield.BusyLampFieldRemoteLineState s = mLines.get(remoteLine);
        return s != null ? s : new Busylampfield.BusyLampFieldRemoteLineState().setRemoteLineHandle(remoteLine);
    }

    /** Picks up a call of a remote line; returns the handle of the new conversation. */
    public int answerCall(String remoteLine, String dialogId, Conversation.MediaInfo media) {
        return newCall(remoteLine, media);
    }

    /** Barges into a call of a remote line; returns the handle of the new conversation. */
    public int joinCall(String remoteLine, String dialogId, Conversation.MediaInfo media, int bargeInMode, int callType) {
        return newCall(remoteLine, media);
    }

    private int newCall(String remoteLine, Conversation.MediaInfo media) {
        SipConversation c = SipConversationApi.get(mApi.getAccount()).newConversation();
        c.addParticipant(remoteLine);
        c.configureMedia(media);
        c.start();
        return c.handle();
    }
}
