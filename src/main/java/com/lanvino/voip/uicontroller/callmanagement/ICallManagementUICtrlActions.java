package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;

/**
 * Call management pages for the UI: the page being shown and the active rule.
 */
public interface ICallManagementUICtrlActions {
	CallManagementItem getItem(String key);

	CallManagementItem getCallManagementItem();

	void setCallManagementItem(CallManagementItem item);

	void requestActiveRule();

	void webViewFinishedLoading(String url, String pageTitle);
}
