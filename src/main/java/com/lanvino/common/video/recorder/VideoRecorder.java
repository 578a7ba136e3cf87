/*
 * Declares a camera video recorder: camera choice and settings, preview surface, preparation,
 * output frame format, starting and stopping recording, frame-queue clearing and release.
 */
package com.lanvino.common.video.recorder;

import android.view.SurfaceHolder;

public interface VideoRecorder {
    /**
     * Int state codes, numbered 0 to 4.
     */
    int RESET = 0;
    int CONFIGURED = 1;
    int READY = 2;
    int RECORDING = 3;
    int STOPPED = 4;

    public boolean IsFrontCamera();

    RecorderSettings getRecorderSettings();

    public boolean prepare();

    public void setPreviewSurface(SurfaceHolder sh);

    public boolean changeCamera(boolean inFront);

    public void release();


    public void setOutputFormat(int frameFormat);

    public void startRec(boolean allowSleep);

    public void clearFrameQueue();

    public void stopRec();


    public int getRecState();

}
