/*
 * Stores a count and a last time per event in a private SharedPreferences file, under the keys
 * "<event name>.count" and "<event name>.last". Each collect call checks FeatureAnalytics anew, so
 * switching it off stops counting but keeps the numbers already stored.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Counts the analytics events per event, with the time of the last one, while FeatureAnalytics is
 * on. The counts are kept in the application's preferences.
 */
public class GenericAnalyticsController implements IAnalyticsCtrlActions {

	private static final String LOG_TAG = "GenericAnalytics";
	private static final String PREFS_NAME = "analytics";

	private final ISettingsCtrlActions mSettingsCtrl;
	private SharedPreferences mPrefs;

	public GenericAnalyticsController(IController controller) {
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mPrefs = controller.getContext().getSharedPreferences(getStoreName(), Context.MODE_PRIVATE);
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are set
	 * and should return a constant, as RogersAnalyticsController does.
	 */
	protected String getStoreName() {
		return PREFS_NAME;
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents inEvent) {
		collectAnalyticsData(new AnalyticsData(inEvent));
	}

	@Override
	public void collectAnalyticsData(AnalyticsData analyticsData) {
		// After destroyCtrl mPrefs is null, so events are dropped and getEventCount answers 0.
		if (mPrefs == null || !mSettingsCtrl.getBool(ESetting.FeatureAnalytics)) {
			return;
		}
		String name = analyticsData.getEvent().name();
		// Read, increment, write: a third EAnalyticsEvent_DialpadOpen reads 2 and stores 3.
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		int count = mPrefs.getInt(name + ".count", 0) + 1;
		mPrefs.edit()
				.putInt(name + ".count", count)
				.putLong(name + ".last", analyticsData.getTimeMillis())
				.apply();
		Log.d(LOG_TAG, name + " #" + count);
	}

	public int getEventCount(AnalyticsControllerConstants.EAnalyticsEvents event) {
		return mPrefs == null ? 0 : mPrefs.getInt(event.name() + ".count", 0);
	}

	@Override
	public void destroyCtrl() {
		mPrefs = null;
	}
}
