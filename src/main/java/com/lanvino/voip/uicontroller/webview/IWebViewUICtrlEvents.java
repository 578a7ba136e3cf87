package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;

/**
 * The web view screens of the call management items (do not disturb, call forwarding, 911, ...).
 * One screen is kept per item, so its page survives while the user leaves it.
 */
public interface IWebViewUICtrlEvents extends IUICtrlEvents {

	static public enum EWebViewUICtrlState implements IUIStateEnum {
		eDefault
	}

	void showWebView(MainActivity activity, CallManagementItem item);

	void removeWebView(MainActivity activity, CustomWebViewScreen screen);

	void refreshCallManagementWebView(CallManagementItem item);

	void refreshAllCallManagementWebViews();

	void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem item);

	void clearWebViews(MainActivity activity);
}
