// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a call recorder. It
// keeps its file, the conversations it records and whether it runs; no audio is written, since
// the stand-in has no media engine.
package com.rendator.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CpRecording {
    private final CpRecordingApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final String mFilePath;
    private final List<Integer> mConversations = new CopyOnWriteArrayList<>();
    private boolean mRecording;

    CpRecording(CpRecordingApi api, String filePath) {
        mApi = api;
        mFilePath = filePath;
    }

    public int handle() {
        return mHandle;
    }

    public void recorderAddConversation(int conversation) {
        if (!mConversations.contains(conversation))
            mConversations.add(conversation);
    }

    public void recorderRemoveConversation(int conversation) {
        mConversations.remove(Integer.valueOf(conversation));
    }

    public void recorderStart() {
        mRecording = true;
    }

    public void recorderPause() {
        mRecording = false;
    }

    public void recorderDestroy() {
        mRecording = false;
        mApi.remove(this);
    }
}
