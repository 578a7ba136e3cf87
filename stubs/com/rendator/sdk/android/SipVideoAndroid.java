// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the Android video
// layer. The camera list is read from the platform; render surfaces are plain views that get no
// frames, since the stand-in has no media engine.
package com.rendator.sdk.android;

import android.view.SurfaceView;

import com.rendator.sdk.Phone;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.pb.Video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipVideoAndroid extends SipVideo {
    private final Map<Integer, RenderSurface> mSurfaces = new ConcurrentHashMap<>();
    private int mNextSurface, mLocalTarget, mIncomingTarget, mOrientation;
    private Video.VideoDeviceInfo mCaptureDevice;
    private boolean mCapturing;

    private SipVideoAndroid(Phone phone) {
        super(phone);
    }

    public static SipVideoAndroid get(Phone phone) {
        return api(phone, SipVideoAndroid.class, () -> new SipVideoAndroid(phone));
    }

    /** Reports the platform's cameras with their mounting orientation. */
    @SuppressWarnings("deprecation")
    public void queryDeviceList() {
        final Video.VideoEvents.VideoDeviceListUpdatedEvent event = new Video.VideoEvents.VideoDeviceListUpdatedEvent();
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, info);
            event.addDeviceInfo(new Video.VideoDeviceInfo().setCameraIndex(i).setOrientation(info.orientation));
        }
        post(h -> h.onVideoDeviceListUpdatedEvent(this, event));
    }

    /** Must be called on the main thread (it creates a view). */
    public synchronized RenderSurface createRenderSurface() {
        RenderSurface surface = new RenderSurface(++mNextSurface, new VideoRenderGLES20(context()));
        mSurfaces.put(surface.getHandle(), surface);
        return surface;
    }

    public void setLocalVideoRenderTarget(int handle) {
        mLocalTarget = handle;
    }

    public void setIncomingVideoRenderTarget(int handle) {
        mIncomingTarget = handle;
    }

    public synchronized void unregisterRenderTarget(int handle) {
        mSurfaces.remove(handle);
        if (mLocalTarget == handle)
            mLocalTarget = 0;
        if (mIncomingTarget == handle)
            mIncomingTarget = 0;
    }

    public SurfaceView getRenderTarget(int handle) {
        RenderSurface surface = mSurfaces.get(handle);
        return surface == null ? null : surface.getSurface();
    }

    public void startCapture() {
        mCapturing = true;
    }

    public void stopCapture() {
        mCapturing = false;
    }

    public void setCaptureDevice(Video.VideoDeviceInfo device) {
        mCaptureDevice = device;
    }

    public void setCaptureDeviceOrientation(int orientation) {
        mOrientation = orientation;
    }
}
