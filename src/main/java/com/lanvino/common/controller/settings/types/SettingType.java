package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Describes the kind of value a setting holds. A setting's own type is a "SIMPLE" wrapper whose
 * first type parameter is the value type (BOOL, INT, LONG, FLOAT, STRING, ENCSTRING, VARIANT,
 * ENUM, LIST of one element type, MAP of a key and a value type). CONTAINER holds any value.
 */
public final class SettingType
{
	public static final String SIMPLE = "SIMPLE";
	public static final String CONTAINER = "CONTAINER";

	public static final SettingType BOOL = simple(new SettingType("BOOL", Boolean.class));
	public static final SettingType INT = simple(new SettingType("INT", Integer.class));
	public static final SettingType LONG = simple(new SettingType("LONG", Long.class));
	public static final SettingType FLOAT = simple(new SettingType("FLOAT", Float.class));
	public static final SettingType STR = simple(str());
	public static final SettingType ENCSTR = simple(new SettingType("ENCSTRING", String.class));

	private static final SettingType sContainer = new SettingType(CONTAINER, Object.class);

	private final String mTypeId;
	private final Type mTag;
	private final SettingType[] mTypeParameters;

	private SettingType(String typeId, Type tag, SettingType... typeParameters)
	{
		mTypeId = typeId;
		mTag = tag;
		mTypeParameters = typeParameters;
	}

	public static SettingType Container()
	{
		return sContainer;
	}

	public static SettingType str()
	{
		return new SettingType("STRING", String.class);
	}

	public static SettingType bool()
	{
		return BOOL.mTypeParameters[0];
	}

	public static SettingType integer()
	{
		return INT.mTypeParameters[0];
	}

	public static SettingType variant()
	{
		return new SettingType("VARIANT", Object.class);
	}

	public static SettingType enumType(Class<? extends Enum<?>> enumClass)
	{
		return new SettingType("ENUM", enumClass);
	}

	public static SettingType list(SettingType elementType)
	{
		return new SettingType("LIST", List.class, elementType);
	}

	public static SettingType map(SettingType keyType, SettingType valueType)
	{
		return new SettingType("MAP", Map.class, keyType, valueType);
	}

	/** The type of a setting holding values of valueType. */
	public static SettingType simple(SettingType valueType)
	{
		return new SettingType(SIMPLE, valueType.mTag, valueType);
	}

	/** Simple setting types of an enum, a list and a map, as ESetting and EAccSetting declare them. */
	public static SettingType ofEnum(Class<? extends Enum<?>> enumClass)
	{
		return simple(enumType(enumClass));
	}

	public static SettingType ofList(SettingType elementType)
	{
		return simple(list(elementType));
	}

	public static SettingType ofMap(SettingType keyType, SettingType valueType)
	{
		return simple(map(keyType, valueType));
	}

	public String getTypeId()
	{
		return mTypeId;
	}

	public Type getTag()
	{
		return mTag;
	}

	public SettingType[] getTypeParameters()
	{
		return mTypeParameters;
	}

	public boolean isSimpleSetting()
	{
		return SIMPLE.equals(mTypeId);
	}

	/** A fresh value of this setting type, holding null. */
	public SettingValue getInstance()
	{
		if (isSimpleSetting() && "BOOL".equals(mTypeParameters[0].mTypeId))
			return new SettingBoolean(this);
		if (isSimpleSetting() && "ENCSTRING".equals(mTypeParameters[0].mTypeId))
			return new SettingEncryptedString(this);
		return new SimpleSettingValue(this);
	}

	/** The value type: the first parameter of a simple setting type, else this type itself. */
	SettingType valueType()
	{
		return isSimpleSetting() ? mTypeParameters[0] : this;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SettingType))
			return false;
		SettingType t = (SettingType) o;
		return mTypeId.equals(t.mTypeId) && mTag.equals(t.mTag) && Arrays.equals(mTypeParameters, t.mTypeParameters);
	}

	@Override
	public int hashCode()
	{
		return mTypeId.hashCode() * 31 + mTag.hashCode() + Arrays.hashCode(mTypeParameters);
	}

	@Override
	public String toString()
	{
		if ("ENUM".equals(mTypeId))
			return mTypeId + "<" + ((Class<?>) mTag).getSimpleName() + ">";
		if (mTypeParameters.length == 0)
			return mTypeId;
		StringBuilder sb = new StringBuilder(mTypeId).append('<');
		for (int i = 0; i < mTypeParameters.length; i++)
			sb.append(i > 0 ? "," : "").append(mTypeParameters[i]);
		return sb.append('>').toString();
	}
}
