package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Read access to a set of setting values keyed by the setting enum S, converted to the type each
 * reader asks for.
 */
public interface ISettingsReader<S extends Enum<S>>
{
	boolean getBool(S setting);

	<T extends Enum<?>> T getEnum(S setting, Type enumType);

	float getFloat(S setting);

	int getInt(S setting);

	<T> List<T> getList(S setting, Type elementType);

	long getLong(S setting);

	<K, V> Map<K, V> getMap(S setting, Type keyType, Type valueType);

	SettingValue getSettingValue(S setting);

	String getStr(S setting);
}
