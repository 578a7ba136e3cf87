/*
 * Declares the help desk connection actions for screens: start or disconnect the connection, and
 * ask whether it is up and what its current status is.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IRemoteDebugUICtrlActions extends IUICtrlEvents {

	static public enum ERemoteDebugUiCtrlState implements IUIStateEnum {
		eDefault
	}

	/** Connects to the help desk. */
	void start();

	void disconnect();

	boolean isConnected();

	EHdaConnectionStatus getCurrentConnectionStatus();
}
