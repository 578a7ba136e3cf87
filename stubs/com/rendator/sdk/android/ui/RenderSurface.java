// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a render target of
// the video layer, a handle and its view.
package com.rendator.sdk.android.ui;

import android.view.SurfaceView;

public class RenderSurface {
    private final int mHandle;
    private final SurfaceView mSurface;

    public RenderSurface(int handle, SurfaceView surface) {
        mHandle = handle;
        mSurface = surface;
    }

    public int getHandle() {
        return mHandle;
    }

    public SurfaceView getSurface() {
        return mSurface;
    }
}
