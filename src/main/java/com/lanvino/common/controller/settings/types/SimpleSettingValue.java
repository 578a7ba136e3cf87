package com.lanvino.common.controller.settings.types;

/**
 * A setting value that can also be read from a single text, as provisioning and the remote
 * debug console give it: a list as "a,b,c", a map as "k=v,k=v", an enum by name or ordinal.
 */
public class SimpleSettingValue extends SettingValue
{
	public SimpleSettingValue(SettingType type)
	{
		super(type);
	}

	public void deserializeSimple(String value)
	{
		assign(value);
	}

	@Override
	public SimpleSettingValue clone()
	{
		return (SimpleSettingValue) super.clone();
	}
}
