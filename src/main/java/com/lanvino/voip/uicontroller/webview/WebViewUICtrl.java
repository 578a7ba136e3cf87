/*
 * Keeps one web view screen per call management item, so going back to an item shows the same page
 * again instead of loading a new one. showWebView builds the screen on first use and puts it in
 * the details container. The refresh methods reload screens already kept. clearWebViews and
 * onUiCtrlShutDown drop them all. The screen map is the only shared state, and its keys are never
 * null because showWebView returns before storing a null item.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one CustomWebViewScreen per call management item and shows it in the details area.
 */
public class WebViewUICtrl extends SpecUICtrl<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUICtrlState>
		implements IWebViewUICtrlEvents {

	private IUIController mUiCtrl;
	/**
	 * Keyed by the item's equals and hashCode, so an equal item passed later finds the same screen
	 * and page.
	 */
	private final Map<CallManagementItem, CustomWebViewScreen> mScreens = new HashMap<CallManagementItem, CustomWebViewScreen>();

	public WebViewUICtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
	}

	@Override
	public IWebViewUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mScreens.clear();
	}

	@Override
	public void showWebView(MainActivity activity, CallManagementItem item) {
		if (item == null) {
			return;
		}
		// The screen is created only once per item; later calls only bring the kept screen back
		// into the details container.
		CustomWebViewScreen screen = mScreens.get(item);
		if (screen == null) {
			screen = new CustomWebViewScreen(activity, item.getUrl(), item.getTitle());
			mScreens.put(item, screen);
		}
		activity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
	}

	@Override
	public void removeWebView(MainActivity activity, CustomWebViewScreen screen) {
		// This takes whatever is in the details container off screen, but the map keeps the
		// screen, so the next showWebView for that item reuses it.
		activity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
	}

	@Override
	public void refreshCallManagementWebView(CallManagementItem item) {
		CustomWebViewScreen screen = mScreens.get(item);
		if (screen != null) {
			screen.refresh();
		}
	}

	@Override
	public void refreshAllCallManagementWebViews() {
		for (CustomWebViewScreen screen : mScreens.values()) {
			screen.refresh();
		}
	}

	@Override
	public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem item) {
		for (Map.Entry<CallManagementItem, CustomWebViewScreen> entry : mScreens.entrySet()) {
			// A null item matches no key, so every kept screen is refreshed.
			if (!entry.getKey().equals(item)) {
				entry.getValue().refresh();
			}
		}
	}

	@Override
	public void clearWebViews(MainActivity activity) {
		// Removing through the iterator empties the map while it is walked; removing from the map
		// directly inside the loop would throw ConcurrentModificationException.
		Iterator<CustomWebViewScreen> it = mScreens.values().iterator();
		while (it.hasNext()) {
			CustomWebViewScreen screen = it.next();
			// Only a kept screen that is currently on display is taken off, so an unrelated
			// details screen stays.
			if (activity.getScreenManager().getScreen(EScreenContainer.DetailsScreen) == screen) {
				activity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
			it.remove();
		}
	}
}
