package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * SMS sync with the carrier's message store (a branded build's feature; the UI controller hub
 * has no such controller otherwise).
 */
public interface ISmsSyncUICtrlEvents extends IUICtrlEvents {
	boolean canRequestMoreMessages();
	void onMainActStopped();
}
