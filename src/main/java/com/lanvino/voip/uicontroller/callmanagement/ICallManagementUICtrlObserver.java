package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;

public interface ICallManagementUICtrlObserver {
	/**
	 * justCallRuleUpdated: only the rule of the page being shown changed.
	 */
	void onActiveRuleUpdated(boolean justCallRuleUpdated);

	void onRefreshWebview(CallManagementItem item);

	void onClearWebViews();
}
