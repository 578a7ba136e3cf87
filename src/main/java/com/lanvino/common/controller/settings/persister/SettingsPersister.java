package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Where the settings controller stores settings: the preferences of the current user
 * (DefaultPersister; user "" until someone logs in to provisioning).
 */
public class SettingsPersister
{
	public static final SharedPreferencesSettingsPersister DefaultPersister =
			new SharedPreferencesSettingsPersister("settings", "");

	/** True when a value of setting is stored for the current user. */
	public static boolean isPersisted(ESetting setting)
	{
		return setting.getPersister().isPersisted(setting);
	}

	public static ArrayList<String> readRaw(ESetting setting)
	{
		return setting.getPersister().readRaw(setting);
	}

	public static void writeRaw(ESetting setting, String[] rawValues)
	{
		setting.getPersister().writeRaw(setting, rawValues);
	}

	public static void writeSettingValue(ESetting setting, SettingValue value)
	{
		setting.getPersister().writeSettingValue(setting, value);
	}

	public static void flush()
	{
		DefaultPersister.flush();
	}
}
