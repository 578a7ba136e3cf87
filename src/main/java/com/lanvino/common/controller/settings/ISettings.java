package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Read and write access to a set of setting values keyed by the setting enum S.
 */
public interface ISettings<S extends Enum<S>> extends ISettingsReader<S>
{
	void set(S setting, int value);

	void set(S setting, long value);

	void set(S setting, Variant value);

	void set(S setting, SettingValue value);

	void set(S setting, Boolean value);

	<T extends Enum<?>> void set(S setting, T value);

	void set(S setting, String value);

	<T> void set(S setting, List<T> value);

	<K, V> void set(S setting, Map<K, V> value);
}
