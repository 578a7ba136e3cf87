package com.lanvino.common.controller.video;

import android.view.SurfaceView;

/**
 * What the video controller offers: the video state of each call, capture and rendering surfaces,
 * adding and removing video.
 */
public interface IVideoCtrlEvents {
	VideoData getVideoData(int callId);

	void addVideo(int callId);

	void removeVideo(int callId);

	boolean startCapturing(int callId);

	void stopCapturing(int callId);

	SurfaceView getCapturingSurface();

	SurfaceView getRemoteVideoSurface();

	void destroyRemoteVideoSurface();

	VideoData.EOrientation getDeviceOrientation();

	void cameraPermissionResult(boolean granted);

	int getVideoLevelFromSettings();

	void setDeviceInteractiveState(boolean interactiveState);

	boolean isSwapCapturingDeviceSupported();

	void swapCapturingDevice(int callId);

	/**
	 * Reads the capture devices again (after the SIP stack was reinitialised).
	 */
	void reInit();
}
