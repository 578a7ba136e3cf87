package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Global NAT traversal strategies (setting NetworkTravStrategy). Each is a set of switch values
 * kept in its own setting; Custom is the user's own combination (TravStrategyUser).
 */
public enum ETravStrategy
{
	Default("TravStrategyDefault"),
	App("TravStrategyApp"),
	Server("TravStrategyServer"),
	Custom("TravStrategyUser");

	private final String mValuesSettingName;

	ETravStrategy(String valuesSettingName)
	{
		mValuesSettingName = valuesSettingName;
	}

	private Map<ETravStrategyElem, Boolean> getValues(ISettingsReader<ESetting> settings)
	{
		return settings.getMap(ESetting.valueOf(mValuesSettingName), ETravStrategyElem.class, Boolean.class);
	}

	/** The strategies whose switch values equal the current ones, in declaration order. */
	public static Set<ETravStrategy> determineStrategy(ISettingsReader<ESetting> settings)
	{
		Map<ETravStrategyElem, Boolean> current = ETravStrategyElem.getValuesMap(settings);
		Set<ETravStrategy> strategies = EnumSet.noneOf(ETravStrategy.class);
		for (ETravStrategy strategy : values())
		{
			if (current.equals(strategy.getValues(settings)))
				strategies.add(strategy);
		}
		return strategies;
	}

	/** Sets every switch to this strategy's value; a switch the strategy does not name is left. */
	public void applyStrategy(ISettings<ESetting> settings)
	{
		Map<ETravStrategyElem, Boolean> values = getValues(settings);
		for (ETravStrategyElem elem : ETravStrategyElem.values())
		{
			Boolean value = values.get(elem);
			if (value != null)
				settings.set(elem.getSetting(), value);
		}
	}
}
