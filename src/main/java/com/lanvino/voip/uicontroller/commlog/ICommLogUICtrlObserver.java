/*
 * Callbacks from the comm log UI controller when its log list changes and when the call log filter
 * type is set.
 */
package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICommLogUICtrlObserver extends IUICtrlObserver {
	/*
	 * LIST UPDATE
	 */
	public void onLogListUpdated();
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType currentType);
}
