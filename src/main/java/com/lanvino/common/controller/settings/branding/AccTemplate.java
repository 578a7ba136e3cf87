package com.lanvino.common.controller.settings.branding;

import android.graphics.drawable.BitmapDrawable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A template new accounts are made from: a name, the account type, where it comes from, and the
 * account settings it presets (the others take their defaults).
 */
public class AccTemplate implements ISettings<EAccSetting>
{
	private final String mName;
	private final EAccTemplateType mTemplateType;
	private boolean mAutoEnable = true;
	private BitmapDrawable mIcon;
	private final EnumMap<EAccSetting, SimpleSettingValue> mSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);

	public AccTemplate(String name, EAccountType accountType, EAccTemplateType templateType)
	{
		mName = name;
		mTemplateType = templateType;
		set(EAccSetting.Type, accountType);
		set(EAccSetting.TemplateType, templateType);
	}

	/** A copy whose values can be changed without changing template. */
	public AccTemplate(AccTemplate template)
	{
		mName = template.mName;
		mTemplateType = template.mTemplateType;
		mAutoEnable = template.mAutoEnable;
		mIcon = template.mIcon;
		for (Map.Entry<EAccSetting, SimpleSettingValue> e : template.mSettings.entrySet())
			mSettings.put(e.getKey(), e.getValue().clone());
	}

	public String getName()
	{
		return mName;
	}

	public EAccountType getAccountType()
	{
		return getEnum(EAccSetting.Type, EAccountType.class);
	}

	public EAccTemplateType getTemplateType()
	{
		return mTemplateType;
	}

	/** Whether an account made from this template is enabled (registers) at once. */
	public boolean getAutoEnable()
	{
		return mAutoEnable;
	}

	public void setAutoEnable(boolean autoEnable)
	{
		mAutoEnable = autoEnable;
	}

	/** The template's picture; null when it has none. */
	public BitmapDrawable getIcon()
	{
		return mIcon;
	}

	public boolean containsSetting(EAccSetting setting)
	{
		return mSettings.containsKey(setting);
	}

	/** The visibility of every account preference when adding an account from this template. */
	public Map<IGuiKey, EGuiVisibility> getVisibilitiesForAdd()
	{
		return getVisibilitiesForEdit();
	}

	/**
	 * The visibility of every account preference when editing an account of this template: the
	 * stored visibility of its GUI key, Enabled where none is stored.
	 */
	public Map<IGuiKey, EGuiVisibility> getVisibilitiesForEdit()
	{
		Map<IGuiKey, EGuiVisibility> visibilities = new HashMap<IGuiKey, EGuiVisibility>();
		IGuiKeyMap keyMap = ClientConfig.get().getGuiKeyMap();
		if (keyMap == null)
			return visibilities;
		for (IGuiKey key : keyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey))
		{
			EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(key);
			visibilities.put(key, visibility != null ? visibility : EGuiVisibility.Enabled);
		}
		return visibilities;
	}

	/** The preset value; a fresh default one for a setting the template does not preset. */
	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting)
	{
		SimpleSettingValue value = mSettings.get(setting);
		if (value == null)
		{
			value = (SimpleSettingValue) setting.getType().getInstance();
			if (setting.hasHardcodedDefaultValue())
				value.assign(setting.getHardcodedDefaultValue());
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(EAccSetting setting, Type... types)
	{
		return (T) getSettingValue(setting).convert(null, types);
	}

	private void set(EAccSetting setting, Object value)
	{
		SimpleSettingValue settingValue = (SimpleSettingValue) setting.getType().getInstance();
		settingValue.assign(value);
		mSettings.put(setting, settingValue);
	}

	@Override
	public boolean getBool(EAccSetting setting)
	{
		return (Boolean) get(setting, Boolean.class);
	}

	@Override
	public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType)
	{
		return get(setting, enumType);
	}

	@Override
	public float getFloat(EAccSetting setting)
	{
		return (Float) get(setting, Float.class);
	}

	@Override
	public int getInt(EAccSetting setting)
	{
		return (Integer) get(setting, Integer.class);
	}

	@Override
	public <T> List<T> getList(EAccSetting setting, Type elementType)
	{
		return get(setting, List.class, elementType);
	}

	@Override
	public long getLong(EAccSetting setting)
	{
		return (Long) get(setting, Long.class);
	}

	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType)
	{
		return get(setting, Map.class, keyType, valueType);
	}

	@Override
	public String getStr(EAccSetting setting)
	{
		return get(setting, String.class);
	}

	@Override
	public void set(EAccSetting setting, int value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, long value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, Variant value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, SettingValue value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <T extends Enum<?>> void set(EAccSetting setting, T value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, String value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <T> void set(EAccSetting setting, List<T> value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value)
	{
		set(setting, (Object) value);
	}
}
