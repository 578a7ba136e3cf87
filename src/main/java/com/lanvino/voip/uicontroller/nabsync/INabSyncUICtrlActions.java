/*
 * Declares the contact sync actions for screens: start a sync for a given trigger, and ask whether
 * one is running or when the last one ran.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface INabSyncUICtrlActions extends IUICtrlEvents {

	enum ENabSyncUIState implements IUIStateEnum {
		eDefault
	}

	void syncContacts(NabSyncController.NabSyncTrigger trigger);

	boolean isSyncInProgress();

	long getLastSyncTime();
}
