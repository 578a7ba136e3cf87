package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * This build's branding: the default value of every setting (the ESetting defaults table) and
 * the visibility of every GUI element (shown unless its feature is off). Values are read only.
 */
public class Branding implements ISettingsReader<ESetting>
{
	private final EnumMap<ESetting, SettingValue> mValues = new EnumMap<ESetting, SettingValue>(ESetting.class);
	private IGuiKeyMap mGuiKeyMap;

	public Branding()
	{
		for (ESetting setting : ESetting.values())
		{
			if (containsSetting(setting))
			{
				SettingValue value = setting.getType().getInstance();
				value.assign(setting.getHardcodedDefaultValue());
				mValues.put(setting, value);
			}
		}
	}

	/** True when branding gives the setting's value itself (not a reference to another setting). */
	public boolean containsSetting(ESetting setting)
	{
		return setting.hasHardcodedDefaultValue() && !(setting.getHardcodedDefaultValue() instanceof ESetting);
	}

	/** The branded value, or null when branding has none; callers clone it before changing it. */
	@Override
	public SettingValue getSettingValue(ESetting setting)
	{
		return mValues.get(setting);
	}

	void setGuiKeyMap(IGuiKeyMap guiKeyMap)
	{
		mGuiKeyMap = guiKeyMap;
	}

	/** Every GUI key; none before the GUI key map is installed. */
	public Collection<IGuiKey> getGuiKeys()
	{
		return mGuiKeyMap != null ? mGuiKeyMap.getGuiKeys() : new ArrayList<IGuiKey>();
	}

	public EGuiVisibility getGuiVisibility(IGuiKey guiKey)
	{
		// Sign out belongs to provisioning.
		if ("ProvisionLogout".equals(guiKey.getName()) && !getBool(ESetting.FeatureProvisioning))
			return EGuiVisibility.Hidden;
		return EGuiVisibility.Enabled;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(ESetting setting, Type... types)
	{
		SettingValue value = mValues.get(setting);
		return value == null ? null : (T) value.convert(null, types);
	}

	@Override
	public boolean getBool(ESetting setting)
	{
		return (Boolean) get(setting, Boolean.class);
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType)
	{
		return get(setting, enumType);
	}

	@Override
	public float getFloat(ESetting setting)
	{
		return (Float) get(setting, Float.class);
	}

	@Override
	public int getInt(ESetting setting)
	{
		return (Integer) get(setting, Integer.class);
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type elementType)
	{
		return get(setting, List.class, elementType);
	}

	@Override
	public long getLong(ESetting setting)
	{
		return (Long) get(setting, Long.class);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType)
	{
		return get(setting, Map.class, keyType, valueType);
	}

	@Override
	public String getStr(ESetting setting)
	{
		return get(setting, String.class);
	}
}
