/*
 * Operations a cast controller exposes: the route selector, sending a text message and access to
 * its video frame buffer.
 */
package com.lanvino.common.controller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;

public interface ICastCtrlActions
{
    MediaRouteSelector getMediaRouteSelector();
    void sendMessage(String message);
    VideoFrameBuffer getVideoFrameBuffer();
}
