package com.lanvino.common.controller.settings.types;

/**
 * A text setting kept only in encrypted form: assign takes the plain text and stores it
 * encrypted by SettingsStringEncoder; deserialize and deserializeSimple take text that is
 * already encrypted. Readers get the encrypted text.
 */
public class SettingEncryptedString extends SimpleSettingValue
{
	public SettingEncryptedString(SettingType type)
	{
		super(type);
	}

	@Override
	public void assign(Object value)
	{
		if (value instanceof SettingValue || value == null)
			super.assign(value);
		else
			super.assign(SettingsStringEncoder.encrypt(SettingValue.text(value)));
	}

	@Override
	public void deserializeSimple(String value)
	{
		super.assign(value);
	}
}
