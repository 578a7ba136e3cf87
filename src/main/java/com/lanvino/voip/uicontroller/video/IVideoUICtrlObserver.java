package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told of each video event of a call, with the call's video data.
 */
public interface IVideoUICtrlObserver extends IUICtrlObserver
{
    void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState state, VideoData data);
}
