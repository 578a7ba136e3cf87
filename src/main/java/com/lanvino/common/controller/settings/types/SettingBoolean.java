package com.lanvino.common.controller.settings.types;

/** The value of a boolean setting. */
public class SettingBoolean extends SimpleSettingValue
{
	public SettingBoolean(SettingType type)
	{
		super(type);
	}

	/** false when unset. */
	public boolean getValue()
	{
		return Boolean.TRUE.equals(mValue);
	}
}
