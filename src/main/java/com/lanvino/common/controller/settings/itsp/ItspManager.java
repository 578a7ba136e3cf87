/*
 * Refreshes the service provider offer. refresh checks FeatureItsp: when it is off it reports
 * Disabled and changes nothing. When it is on it counts the Branded templates for the log, marks
 * the manager refreshed and reports Success. scheduleRefresh posts the same refresh to the main
 * thread.
 */
package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

/**
 * The internet telephony service providers offered when adding an account (FeatureItsp): the
 * brand's own account templates. A refresh reports Disabled while the feature is off.
 */
public class ItspManager
{
	private static final String TAG = "ItspManager";

	private final IItspObserver mObserver;
	private final ISettingsCtrlActions mSettings;
	private final BrandingManager mBrandingManager;
	/**
	 * Set by the first successful refresh and never cleared, so a later Disabled refresh leaves it
	 * true.
	 */
	private boolean mRefreshed = false;

	public ItspManager(IItspObserver observer, IGuiKeyMap guiKeyMap, ISettingsCtrlActions settings, BrandingManager brandingManager)
	{
		mObserver = observer;
		mSettings = settings;
		mBrandingManager = brandingManager;
	}

	public boolean isRefreshed()
	{
		return mRefreshed;
	}

	public void refresh()
	{
		if (!mSettings.getBool(ESetting.FeatureItsp))
		{
			mObserver.onItspResult(EItspResult.Disabled);
			return;
		}
		// The count is only logged; with zero providers the result is still Success.
		int providers = mBrandingManager.getAccountTemplates(EAccTemplateType.Branded).size();
		Log.d(TAG, "Service providers: " + providers);
		mRefreshed = true;
		mObserver.onItspResult(EItspResult.Success);
	}

	/** Refreshes later, on the main thread. */
	public void scheduleRefresh()
	{
		// The refresh runs on the main thread, so the observer is told there.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run()
			{
				refresh();
			}
		});
	}
}
