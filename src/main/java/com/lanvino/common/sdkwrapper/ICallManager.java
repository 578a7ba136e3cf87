package com.lanvino.common.sdkwrapper;

/**
 * Types of the call manager API.
 */
public interface ICallManager {
	/**
	 * The capture paths for levels and audio tests.
	 */
	enum AudioCaptureDevice {
		MIC,
		BLUETOOTH,
		HEADSET
	}
}
