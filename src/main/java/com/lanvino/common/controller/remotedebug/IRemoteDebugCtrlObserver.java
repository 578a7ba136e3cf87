package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {

	void onStatusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus status);

	/** The help desk asked the application to exit. */
	void onAppExit();

	/** The help desk asked for the settings in the log. */
	void onLogSettingsToLog();
}
