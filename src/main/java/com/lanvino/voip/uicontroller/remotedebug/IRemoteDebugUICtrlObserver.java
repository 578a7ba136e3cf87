package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver {

	/**
	 * @param aProcessName the status text of the connection
	 */
	void onConnected(String aProcessName, EHdaConnectionStatus aStatus);

	void onDisconnected(String aProcessName);

	/** The help desk asked the application to exit. */
	void onAppExit();
}
