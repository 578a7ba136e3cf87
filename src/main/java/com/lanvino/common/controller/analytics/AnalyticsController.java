/*
 * Forwards analytics calls to one brand-specific implementation chosen when the controller starts.
 * onStartCtrl picks RogersAnalyticsController when the brand name contains "Rogers" and
 * GenericAnalyticsController otherwise. collectAnalyticsData and destroyCtrl only delegate to that
 * choice, so they depend on onStartCtrl having run.
 */
package com.lanvino.common.controller.analytics;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.analytics.rogers.RogersAnalyticsController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Utils;

public class AnalyticsController extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements IAnalyticsCtrlActions {

	IController mController;
	/**
	 * Null until onStartCtrl assigns it; every action method dereferences it.
	 */
	IAnalyticsCtrlActions mRegisteredAnalyticsCtrl;
	ISettingsCtrlActions mSettingsCtrl;
	boolean isRogersBrand = false;
	
	@Override
	public void collectAnalyticsData (AnalyticsControllerConstants.EAnalyticsEvents inEvent) {
		mRegisteredAnalyticsCtrl.collectAnalyticsData(inEvent);
	}

	@Override
	public void collectAnalyticsData (AnalyticsData analyticsData) {
		mRegisteredAnalyticsCtrl.collectAnalyticsData(analyticsData);
	}

	@Override
	public void destroyCtrl () {
		mRegisteredAnalyticsCtrl.destroyCtrl();
	}

	@Override
	public IAnalyticsCtrlActions getEvents () {
		return this;
	}

	@Override
	public void onDestroyCtrl () {
		// Destroying this controller passes the destroy call on to the delegate.
		destroyCtrl();
	}

	@Override
	public void onReadyCtrl () {
	}

	@Override
	public void onStartCtrl (IController controller, Context ctx) {
		mController = controller;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		// Case-sensitive substring match, so any brand name containing "Rogers" selects the Rogers
		// implementation.
		isRogersBrand = Utils.getBrandName().contains("Rogers");
		
		if (isRogersBrand) {
			mRegisteredAnalyticsCtrl = new RogersAnalyticsController(mController);
		} else {
			mRegisteredAnalyticsCtrl = new GenericAnalyticsController(mController);
		}
	}
}
