/*
 * Forwards each analytics event the UI reports to the analytics controller, which is taken from
 * the shared controller at construction. Unlike the AirWatch and billing UI controllers, it
 * registers no observer, so onUiCtrlShutDown has nothing to undo.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Passes the analytics events of the UI to the analytics controller.
 */
public class AnalyticsUiCtrl extends SpecUICtrl<IAnalyticsUiCtrlObserver, IAnalyticsUiCtrlActions, IAnalyticsUiCtrlActions.EAnalyticsUiCtrlState>
		implements IAnalyticsUiCtrlActions {

	private IUIController mUiCtrl;
	private IAnalyticsCtrlActions mAnalyticsCtrl;

	public AnalyticsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		// Only the actions side of the analytics controller is kept, and its observable is never
		// used.
		mAnalyticsCtrl = controller.getEvents().getAnalyticsCtrl().getEvents();
	}

	@Override
	public IAnalyticsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event) {
		// The event is passed on unchanged, with no filtering or buffering in this layer.
		mAnalyticsCtrl.collectAnalyticsData(event);
	}
}
