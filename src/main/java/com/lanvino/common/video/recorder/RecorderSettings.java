/*
 * Declares per-camera video settings: each size and frame-rate getter or setter takes a flag that
 * picks the front or the other camera, and the current camera can be read and set.
 */
package com.lanvino.common.video.recorder;

import java.util.List;

public interface RecorderSettings {

    boolean IsFrontCamera();

    int GetNumberOfSupportedCameras();

    List<Size> getSupportedVideoSizes(boolean forFrontCamera);
    List<Integer> getSupportedVideoFrameRates(boolean forFrontCamera);
    void setVideoSize(boolean forFrontCamera, Size videoSize);
    Size getVideoSize(boolean forFrontCamera);
    void setVideoFrameRate(boolean forFrontCamera, int frameRate);
    int getVideoFrameRate(boolean forFrontCamera);

    void setFrontCamera(boolean inFront);


}
