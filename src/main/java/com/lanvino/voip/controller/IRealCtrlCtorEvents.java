package com.lanvino.voip.controller;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Fires the notification that a real controller has been created.
 */
interface IRealCtrlCtorEvents
{
	void fireOnRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);
}
