/*
 * Declares the callbacks a call log UI controller sends its observers when the log list, its
 * cursor, the missed call count or the filter changes.
 */
package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICallLogUiCtrlObserver extends IUICtrlObserver {
	void onLogListUpdated();
	void onCallLogCursorRefreshed();
	void onMissedCallListUpdated(int missedCallCount);
	/** Gets the filter the controller holds after a change. */
	void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType);
}
