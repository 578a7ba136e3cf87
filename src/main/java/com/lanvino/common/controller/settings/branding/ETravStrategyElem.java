package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * The switches a global NAT traversal strategy is made of, each kept in its own setting.
 */
public enum ETravStrategyElem
{
	Stun("UseStun"),
	Ice("UseIce"),
	Dns("DnsSrv"),
	Stun3G("UseStun3G"),
	Ice3G("UseIce3G");

	private final String mSettingName;

	ETravStrategyElem(String settingName)
	{
		mSettingName = settingName;
	}

	public ESetting getSetting()
	{
		return ESetting.valueOf(mSettingName);
	}

	public static ESetting[] getAllSettings()
	{
		ESetting[] settings = new ESetting[values().length];
		for (ETravStrategyElem elem : values())
			settings[elem.ordinal()] = elem.getSetting();
		return settings;
	}

	/** The current value of every switch. */
	public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettingsReader<ESetting> settings)
	{
		Map<ETravStrategyElem, Boolean> map = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
		for (ETravStrategyElem elem : values())
			map.put(elem, settings.getBool(elem.getSetting()));
		return map;
	}
}
