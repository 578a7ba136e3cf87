// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the view video is
// rendered into. The stand-in has no media engine, so no frames arrive and the frame rate is 0.
package com.rendator.sdk.android;

import android.content.Context;
import android.view.SurfaceView;

public class VideoRenderGLES20 extends SurfaceView {
    private int mRenderingMode, mRotation, mFlipping;

    public VideoRenderGLES20(Context context) {
        super(context);
    }

    public void setRenderingMode(int mode) {
        mRenderingMode = mode;
    }

    public void setRenderingRotation(int rotation) {
        mRotation = rotation;
    }

    public void setRenderingFlipping(int flipping) {
        mFlipping = flipping;
    }

    /** Frames rendered in the last second: none arrive without a media engine. */
    public int getFps() {
        return 0;
    }
}
