/*
 * Declares what the cast UI controller exposes: a media route selector and a video frame buffer,
 * plus a state enum whose single constant is eDefault.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ICastUiCtrlActions extends IUICtrlEvents {

    static public enum ECastUiCtrlState implements IUIStateEnum {
        // Default value of state of Cast Controller
        eDefault
    }

    MediaRouteSelector getMediaRouteSelector();
    
    VideoFrameBuffer getVideoFrameBuffer();
}
