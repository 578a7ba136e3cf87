/*
 * Callbacks of the video controller: a call's changed video state with its data, a new device
 * orientation, and a refreshed capture device list.
 */
package com.lanvino.common.controller.video;

/**
 * Events of the video controller.
 */
public interface IVideoCtrlObserver {
	void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData);

	void onDeviceOrientationChanged(VideoData.EOrientation orientation);

	void onCaptureDevicesListUpdated();
}
