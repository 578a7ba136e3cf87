/*
 * Holds one typed value, either parsed from text by the public constructor or stored as it is
 * through of. The getters convert between forms: numbers through Number, booleans by parsing the
 * text again.
 */
package com.lanvino.common.controller.settings;

/**
 * A value of one of a few plain types, parsed from text: "true"/"1" for booleans, decimal
 * numbers.
 */
public class Variant
{
	public enum EVariantType
	{
		eBoolean,
		eInt,
		eLong,
		eFloat,
		eString
	}

	private final EVariantType mType;
	private final Object mValue;

	public Variant(EVariantType type, String value)
	{
		mType = type;
		switch (type) {
		case eBoolean:
			// A null value becomes "", so null or blank text reads as false. "yes" also counts as
			// true, so " Yes " gives true and "2" gives false.
			String s = value == null ? "" : value.trim();
			mValue = "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
			break;
		case eInt:
			// Number types trim and then parse, so " 42 " gives 42; null text or text that is not
			// decimal throws.
			mValue = Integer.valueOf(value.trim());
			break;
		case eLong:
			mValue = Long.valueOf(value.trim());
			break;
		case eFloat:
			mValue = Float.valueOf(value.trim());
			break;
		default:
			mValue = value;
		}
	}

	/**
	 * Stores an object that already has its type, with no parsing.
	 */
	private Variant(EVariantType type, Object value)
	{
		mType = type;
		mValue = value;
	}

	/** A variant holding value, typed by its class; other objects are held as their text. */
	public static Variant of(Object value)
	{
		if (value instanceof Boolean)
			return new Variant(EVariantType.eBoolean, value);
		if (value instanceof Integer)
			return new Variant(EVariantType.eInt, value);
		if (value instanceof Long)
			return new Variant(EVariantType.eLong, value);
		if (value instanceof Float)
			return new Variant(EVariantType.eFloat, value);
		// Any other object, such as the Double 2.5, becomes the eString "2.5"; null stays null.
		return new Variant(EVariantType.eString, value == null ? null : String.valueOf(value));
	}

	public EVariantType getType()
	{
		return mType;
	}

	public Object getValue()
	{
		return mValue;
	}

	public boolean getBoolean()
	{
		// A non-Boolean value is reparsed with the boolean rules, so the eInt 1 gives true and a
		// null value gives false.
		return mValue instanceof Boolean ? (Boolean) mValue : new Variant(EVariantType.eBoolean, getString()).getBoolean();
	}

	public int getInt()
	{
		// Any Number is narrowed by intValue, so the Float 2.9 gives 2.
		return mValue instanceof Number ? ((Number) mValue).intValue() : Integer.parseInt(getString().trim());
	}

	public String getString()
	{
		return mValue == null ? null : String.valueOf(mValue);
	}

	@Override
	public boolean equals(Object o)
	{
		// The type must match too, so the eInt 1 differs from the eLong 1 and from the eString
		// "1".
		return o instanceof Variant && mType == ((Variant) o).mType
				&& (mValue == null ? ((Variant) o).mValue == null : mValue.equals(((Variant) o).mValue));
	}

	@Override
	public int hashCode()
	{
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString()
	{
		return getString();
	}
}
