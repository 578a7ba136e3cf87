package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.video.recorder.VideoRecorder;

/**
 * Video of calls as the older in-call screens drive it: adding and removing a call's video and
 * pausing or resuming what the camera sends.
 */
public interface IVideoUICtrlEvents extends IUICtrlEvents
{
    /**
     * The last video event the UI was told of.
     */
    enum EVideoUIState implements IUIStateEnum
    {
        eIncomingVideo, eVideoStart, eVideoStop, eCaptureStart, eCaptureStop, eRenderStart, eRenderStop,
        eRenderChange, eRemoteOrient
    }

    void addVideo(int callId);

    void removeVideo(int callId);

    void pauseVideoTransmit(int callId);

    void resumeVideoTransmit(int callId);

    boolean isVideoTransmitStarted(int callId);

    /** The recorder that captures the camera for the call's video. */
    VideoRecorder getCameraRecorder();
}
