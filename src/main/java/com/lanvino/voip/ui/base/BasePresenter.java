package com.lanvino.voip.ui.base;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Logic of a {@link BaseScreen} kept apart from its views. The screen creates it with
 * {@link BaseScreen#createPresenterInstance()} and drives it: create and destroy with the screen,
 * start and stop while it is shown.
 */
public abstract class BasePresenter {
	private final IController mController;
	private final IUIController mUIController;

	public BasePresenter(IController controller, IUIController uiController) {
		mController = controller;
		mUIController = uiController;
	}

	protected IController getController() {
		return mController;
	}

	protected IUIController getUIController() {
		return mUIController;
	}

	public abstract void create();

	public abstract void destroy();

	public abstract void start();

	public abstract void stop();

	/** The visibility of the GUI key named by the string resource. */
	protected EGuiVisibility getVisibility(int guiKeyResId) {
		return mController.getSettingsCtrl().getEvents().getGuiVisibility(guiKeyResId);
	}

	/** Reports the event to analytics while the analytics feature is on. */
	public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents report) {
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		if (settings.getBool(ESetting.FeatureAnalytics)) {
			mController.getAnalyticsCtrl().getEvents().collectAnalyticsData(report);
		}
	}
}
