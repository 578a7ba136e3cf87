package com.lanvino.common.controller.callmonitor;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICallMonitorObserver extends IRealCtrlObserver {

	/** Every phone box shown so far is gone. */
	void onAllMonitoringDataCleared();
}
