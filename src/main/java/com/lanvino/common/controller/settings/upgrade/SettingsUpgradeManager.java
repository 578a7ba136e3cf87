package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

/**
 * Brings stored settings to the revision of this build (ESetting.getSettingsVersion(),
 * EAccSetting.getAccSettingsVersion()). The revisions stored before this start are read once, at
 * construction. This build is the first settings revision, so no stored value needs rewriting;
 * the brand forces no values.
 */
public class SettingsUpgradeManager
{
	private static final String TAG = "SettingsUpgradeManager";

	private final int mOldSettingsRevision;
	private final int mOldAccSettingsRevision;
	private final boolean mNewBuildRevision;

	public SettingsUpgradeManager(Context context, Branding branding)
	{
		mOldSettingsRevision = readStoredInt(ESetting.SettingsRevision, getNewSettingsRevision());
		mOldAccSettingsRevision = readStoredInt(ESetting.AccSettingsRevision, getNewAccSettingsRevision());
		ArrayList<String> build = SettingsPersister.readRaw(ESetting.BuildRevision);
		mNewBuildRevision = build.isEmpty() || !build.get(0).equals(Utils.getRevision());
	}

	/** The stored revision; fallback (the current one) on a fresh installation. */
	private static int readStoredInt(ESetting setting, int fallback)
	{
		ArrayList<String> raw = SettingsPersister.readRaw(setting);
		try {
			return raw.isEmpty() ? fallback : Integer.parseInt(raw.get(0));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Stored " + setting.getName() + " unreadable: " + raw);
			return fallback;
		}
	}

	public int getOldSettingsRevision()
	{
		return mOldSettingsRevision;
	}

	public int getOldAccSettingsRevision()
	{
		return mOldAccSettingsRevision;
	}

	public int getNewSettingsRevision()
	{
		return ESetting.getSettingsVersion();
	}

	public int getNewAccSettingsRevision()
	{
		return EAccSetting.getAccSettingsVersion();
	}

	/** True when the build revision differs from the one that stored the settings. */
	public boolean isNewBuildRevision()
	{
		return mNewBuildRevision;
	}

	/**
	 * Rewrites rawValues of a setting stored by an older revision into this revision's form.
	 * @return true when rawValues changed and must be stored again
	 */
	public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> rawValues)
	{
		if (mOldSettingsRevision > getNewSettingsRevision())
			Log.w(TAG, "Settings of a newer revision (" + mOldSettingsRevision + ") read as is: " + setting.getName());
		return false;
	}

	/** Records that the settings now are of this build's revision. */
	public void upgradeSettings(SettingsCtrl.SettingsUpdateTransaction settings)
	{
		if (mOldSettingsRevision != getNewSettingsRevision() || mOldAccSettingsRevision != getNewAccSettingsRevision())
			Log.i(TAG, "Settings revision " + mOldSettingsRevision + "/" + mOldAccSettingsRevision + " -> "
					+ getNewSettingsRevision() + "/" + getNewAccSettingsRevision());
		settings.set(ESetting.SettingsRevision, getNewSettingsRevision());
		settings.set(ESetting.AccSettingsRevision, getNewAccSettingsRevision());
	}

	/** Accounts are stored by name of each setting, so they read the same in every revision. */
	public void upgradeAccounts(SettingsCtrl.SettingsUpdateTransaction settings)
	{
	}

	public void applyForcedSettingValuesFromBranding(SettingsCtrl.SettingsUpdateTransaction settings)
	{
	}

	public void addMissingAccSettingDefaultValuesFromBranding(SettingsCtrl.SettingsUpdateTransaction settings)
	{
	}

	public void applyForcedAccountSettingValuesFormBranding(SettingsCtrl.SettingsUpdateTransaction settings)
	{
	}
}
