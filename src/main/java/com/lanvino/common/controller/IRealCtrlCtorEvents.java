package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Fires the notifications that a real controller has been created or is shutting down.
 */
interface IRealCtrlCtorEvents
{
	void fireOnRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);

	void fireOnRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);
}
