package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.types.SettingValue;

/**
 * Keeps settings that depend on an application feature off while the feature is off: such a
 * setting can't be switched on, and switching the feature off switches it off.
 */
public class AppFeaturesManager
{
	/** Pairs of feature and the setting that needs it. */
	private static final ESetting[][] DEPENDANT_SETTINGS = {
			{ESetting.FeatureCallRecording, ESetting.CallRecordingEnabled},
			{ESetting.FeatureBroadWorks, ESetting.BroadWorksEnabled},
			{ESetting.FeatureCustomPrefixCalling, ESetting.CustomPrefixCallingEnabled},
			{ESetting.FeatureLdap, ESetting.LdapEnabled},
			{ESetting.FeatureChromecast, ESetting.ChromecastEnabled},
			{ESetting.FeatureRogersNabSync, ESetting.NabSyncEnabled},
			{ESetting.FeatureIMAPSync, ESetting.IMAPSyncEnabled},
			{ESetting.FeatureVideo, ESetting.VideoEnabled}};

	private final IController mController;
	private final SettingsCtrl mSettings;

	public AppFeaturesManager(IController controller, SettingsCtrl settings)
	{
		mController = controller;
		mSettings = settings;
	}

	/** Switches off, in the transaction, each dependant setting whose feature is off. */
	public void forceDependantSettingsValues(SettingsCtrl.SettingsUpdateTransaction settings)
	{
		for (ESetting[] pair : DEPENDANT_SETTINGS)
		{
			if (!settings.getBool(pair[0]) && settings.getBool(pair[1]))
				settings.set(pair[1], false);
		}
	}

	/** Turns value off when setting depends on a feature that is off. */
	public void valideateDependantSetting(ESetting setting, SettingValue value)
	{
		for (ESetting[] pair : DEPENDANT_SETTINGS)
		{
			if (pair[1] == setting && !mSettings.getBool(pair[0]))
				value.assign(false);
		}
	}
}
