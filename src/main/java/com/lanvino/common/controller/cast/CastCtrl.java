package com.lanvino.common.controller.cast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.cast.video.VideoFrameStreamer;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

/**
 * Casting of the call screen to a receiver device: offers the media routes that run the cast
 * receiver application, sends it the JSON messages built by CastMessageStream and serves the
 * video frames put into the frame buffer as an MJPEG stream on STREAM_PORT. Messages need a
 * receiver connected through a cast session; this build has no cast sender library, so no
 * receiver can connect and messages are dropped.
 */
public class CastCtrl extends RCtrlBase<ICastCtrlObserver, ICastCtrlActions> implements ICastCtrlActions
{
    private static final String LOG_TAG = "CastCtrl";
    /** Control category of the routes that can run the cast receiver application. */
    public static final String CAST_CONTROL_CATEGORY = "com.lanvino.cast.CATEGORY_CALL_RECEIVER";
    private static final int STREAM_PORT = 8088;
    private static final int JPEG_QUALITY = 70;

    private static CastCtrl mInstance;

    private final MediaRouteSelector mMediaRouteSelector =
            new MediaRouteSelector.Builder().addControlCategory(CAST_CONTROL_CATEGORY).build();
    private VideoFrameStreamer mFrameStreamer;

    public static synchronized CastCtrl getInstance()
    {
        if (mInstance == null)
            mInstance = new CastCtrl();
        return mInstance;
    }

    @Override
    public ICastCtrlActions getEvents()
    {
        return this;
    }

    @Override
    public void onStartCtrl(IController controller, Context context)
    {
    }

    @Override
    public void onReadyCtrl()
    {
    }

    @Override
    public void onDestroyCtrl()
    {
    }

    @Override
    public MediaRouteSelector getMediaRouteSelector()
    {
        return mMediaRouteSelector;
    }

    @Override
    public void sendMessage(String message)
    {
        Log.d(LOG_TAG, "no cast receiver connected, message dropped: " + message);
    }

    /**
     * The frame buffer of the video stream, created with the streamer on first use (on a thread
     * with a looper).
     */
    @Override
    public synchronized VideoFrameBuffer getVideoFrameBuffer()
    {
        if (mFrameStreamer == null)
            mFrameStreamer = new VideoFrameStreamer(STREAM_PORT, JPEG_QUALITY);
        return mFrameStreamer.getVideoFrameBuffer();
    }
}
