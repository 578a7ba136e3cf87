/*
 * Keeps one setting's value in mValue, always in the form canonical gives for the value type of
 * mType, so that assign, deserialize and clone all funnel through canonical, which unwraps
 * SettingValue and Variant, splits text into lists and maps and recurses per element down to
 * scalar. convert either returns such a canonical copy or walks the value through to, matching a
 * list of requested classes. serialize and deserialize turn the value into and out of a string
 * array, with nested lists and maps carried as JSON array text by one and deserializeOne.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The value of one setting, kept in the plain Java form of its SettingType (Boolean, Integer,
 * Long, Float, String, an enum constant, Variant, ArrayList or LinkedHashMap). convert hands it out
 * in the form a reader asks for; serialize/deserialize give the raw strings the persister stores.
 */
public abstract class SettingValue implements Cloneable
{
	/**
	 * Fixed at construction; its valueType picks the form that canonical, serialize and
	 * deserialize use for mValue.
	 */
	protected final SettingType mType;
	/**
	 * Null means unset; otherwise it is in canonical form, as written by assign, deserialize and
	 * clone.
	 */
	protected Object mValue;

	protected SettingValue(SettingType type)
	{
		mType = type;
	}

	public SettingType getType()
	{
		return mType;
	}

	/**
	 * @param defaultValue returned when no value is set
	 * @param types the requested class; List.class or Map.class followed by the element (key and
	 *              value) classes; null or none for a copy of the value in its own form
	 */
	public Object convert(Object defaultValue, Type... types)
	{
		// The default is returned unconverted, so convert(5, Integer.class) on an unset value
		// gives 5 whatever the type.
		if (mValue == null)
			return defaultValue;
		// Without requested classes canonical rebuilds lists and maps, so a caller changing the
		// result does not change mValue.
		if (types == null || types.length == 0)
			return canonical(mType.valueType(), mValue);
		return to(mValue, types, 0);
	}

	/** Sets the value from a SettingValue, a Variant or any object convertible to this type. */
	public void assign(Object value)
	{
		// A SettingValue is read through its mValue, and text like "a, b" fills a list type.
		mValue = canonical(mType.valueType(), value);
	}

	public String[] serialize()
	{
		return serialize(mType.valueType(), mValue);
	}

	public void deserialize(String[] rawValues)
	{
		mValue = deserialize(mType.valueType(), rawValues);
	}

	@Override
	public SettingValue clone()
	{
		try {
			SettingValue copy = (SettingValue) super.clone();
			// super.clone is shallow, so the copy would share the same list or map; canonical
			// rebuilds them for the copy.
			copy.mValue = canonical(mType.valueType(), mValue);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SettingValue))
			return false;
		SettingValue v = (SettingValue) o;
		// Equal values need equal types too; hashCode hashes only the value, which still agrees
		// with this.
		return mType.equals(v.mType) && (mValue == null ? v.mValue == null : mValue.equals(v.mValue));
	}

	@Override
	public int hashCode()
	{
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString()
	{
		// Unset prints as an empty string.
		return mValue == null ? "" : text(mValue);
	}

	static String text(Object value)
	{
		// Enums are written by name, which scalar matches first when reading back.
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof Variant)
			return ((Variant) value).getString();
		return String.valueOf(value);
	}

	/** value in the form of the value type t; collections are copied. */
	static Object canonical(SettingType t, Object value)
	{
		// Unwrapped first, so assigning one setting to another converts the other's content to
		// this type.
		if (value instanceof SettingValue)
			value = ((SettingValue) value).mValue;
		String id = t.getTypeId();
		// A container keeps the value exactly as given, with no copy.
		if (value == null || SettingType.CONTAINER.equals(id))
			return value;
		if ("VARIANT".equals(id))
			return value instanceof Variant ? value : Variant.of(value);
		// For every other type the Variant's inner value is what gets converted.
		if (value instanceof Variant)
			value = ((Variant) value).getValue();
		if ("LIST".equals(id)) {
			List<Object> list = new ArrayList<Object>();
			// Text "a, b,,c" becomes [a, b, c], then each element is converted to the element
			// type.
			if (value instanceof String)
				value = splitList((String) value);
			for (Object e : (Collection<?>) value)
				list.add(canonical(t.getTypeParameters()[0], e));
			return list;
		}
		if ("MAP".equals(id)) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			if (value instanceof String)
				value = splitMap((String) value);
			// A later duplicate key replaces the earlier one but keeps its first position in the
			// LinkedHashMap.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				map.put(canonical(t.getTypeParameters()[0], e.getKey()), canonical(t.getTypeParameters()[1], e.getValue()));
			return map;
		}
		// Leaves are converted by the type's class tag, for an enum type the enum class itself.
		return scalar((Class<?>) t.getTag(), value);
	}

	/** value converted to the class types[i] (with element classes after List or Map). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object to(Object value, Type[] types, int i)
	{
		// Each requested type must be a Class; a parameterized Type would fail this cast.
		Class<?> c = (Class<?>) types[i];
		if (value instanceof Variant && c != Variant.class)
			value = ((Variant) value).getValue();
		if (c == List.class && value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object e : (Collection<?>) value)
				list.add(i + 1 < types.length ? to(e, types, i + 1) : e);
			return list;
		}
		if (c == Map.class && value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// The key class sits at i+1 and the value class at i+2; each nested call gets only
				// that one class.
				Object k = i + 1 < types.length ? to(e.getKey(), new Type[]{types[i + 1]}, 0) : e.getKey();
				Object v = i + 2 < types.length ? to(e.getValue(), new Type[]{types[i + 2]}, 0) : e.getValue();
				map.put(k, v);
			}
			return map;
		}
		if (c == Variant.class)
			return value instanceof Variant ? value : Variant.of(value);
		return scalar(c, value);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object scalar(Class<?> c, Object value)
	{
		// Null, Object and values already of class c pass through unchanged.
		if (value == null || c == Object.class || c.isInstance(value))
			return value;
		if (c == String.class)
			return text(value);
		if (c == Boolean.class || c == boolean.class) {
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			String s = text(value).trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
		}
		if (c.isEnum()) {
			Object[] constants = c.getEnumConstants();
			if (value instanceof Number)
				return constants[((Number) value).intValue()];
			// Exact name first, then case-insensitive, then digits as an ordinal, so "red" finds
			// RED on the second pass.
			String s = text(value).trim();
			for (Object e : constants)
				if (((Enum) e).name().equals(s))
					return e;
			for (Object e : constants)
				if (((Enum) e).name().equalsIgnoreCase(s))
					return e;
			if (s.matches("\\d+"))
				return constants[Integer.parseInt(s)];
			throw new IllegalArgumentException("No constant " + s + " in " + c.getSimpleName());
		}
		Number n;
		if (value instanceof Number)
			n = (Number) value;
		else if (value instanceof Boolean)
			n = ((Boolean) value) ? 1 : 0;
		else if (value instanceof Enum)
			n = ((Enum) value).ordinal();
		else
			n = Double.valueOf(text(value).trim());
		if (c == Integer.class || c == int.class)
			return value instanceof String && !((String) value).contains(".") ? Integer.valueOf(((String) value).trim()) : n.intValue();
		if (c == Long.class || c == long.class)
			return value instanceof String && !((String) value).contains(".") ? Long.valueOf(((String) value).trim()) : n.longValue();
		if (c == Float.class || c == float.class)
			return n.floatValue();
		if (c == Double.class || c == double.class)
			return n.doubleValue();
		throw new IllegalArgumentException("Can't convert " + value + " to " + c.getSimpleName());
	}

	private static List<String> splitList(String s)
	{
		List<String> list = new ArrayList<String>();
		// Blank pieces are skipped and commas cannot be escaped, so elements never contain a
		// comma.
		for (String e : s.split(","))
			if (e.trim().length() > 0)
				list.add(e.trim());
		return list;
	}

	private static Map<String, String> splitMap(String s)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String e : splitList(s)) {
			int eq = e.indexOf('=');
			// Only the first '=' splits, so "a=b=c" maps a to "b=c"; an entry without '=' maps to
			// "".
			map.put(eq < 0 ? e : e.substring(0, eq).trim(), eq < 0 ? "" : e.substring(eq + 1).trim());
		}
		return map;
	}

	/** A list is one string per element, a map alternates keys and values; null is no strings. */
	static String[] serialize(SettingType t, Object value)
	{
		// The empty array is what deserialize turns back into null.
		if (value == null)
			return new String[0];
		List<String> raw = new ArrayList<String>();
		if ("LIST".equals(t.getTypeId())) {
			for (Object e : (List<?>) value)
				raw.add(one(t.getTypeParameters()[0], e));
		} else if ("MAP".equals(t.getTypeId())) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys and values alternate, so {a=1, b=2} becomes ["a", "1", "b", "2"].
				raw.add(one(t.getTypeParameters()[0], e.getKey()));
				raw.add(one(t.getTypeParameters()[1], e.getValue()));
			}
		} else if ("VARIANT".equals(t.getTypeId())) {
			// Written as TYPE:text, with the Variant type's enum name before the first colon.
			raw.add(((Variant) value).getType().name() + ":" + ((Variant) value).getString());
		} else {
			raw.add(text(value));
		}
		return raw.toArray(new String[raw.size()]);
	}

	/** One element: a nested list or map becomes a JSON array of its strings. */
	private static String one(SettingType t, Object value)
	{
		String[] raw = serialize(t, value);
		// A nested list or map, or any element not giving exactly one string (a null element gives
		// none), becomes JSON array text such as ["x","y"].
		if ("LIST".equals(t.getTypeId()) || "MAP".equals(t.getTypeId()) || raw.length != 1)
			return new JSONArray(java.util.Arrays.asList(raw)).toString();
		return raw[0];
	}

	static Object deserialize(SettingType t, String[] raw)
	{
		if (raw == null || raw.length == 0)
			return null;
		String id = t.getTypeId();
		if ("LIST".equals(id)) {
			List<Object> list = new ArrayList<Object>();
			for (String e : raw)
				list.add(deserializeOne(t.getTypeParameters()[0], e));
			return list;
		}
		if ("MAP".equals(id)) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			// Strings are read in pairs; an odd last string is dropped.
			for (int i = 0; i + 1 < raw.length; i += 2)
				map.put(deserializeOne(t.getTypeParameters()[0], raw[i]), deserializeOne(t.getTypeParameters()[1], raw[i + 1]));
			return map;
		}
		if ("VARIANT".equals(id)) {
			int colon = raw[0].indexOf(':');
			// Only the first colon separates, so the text itself may contain colons.
			return new Variant(Variant.EVariantType.valueOf(raw[0].substring(0, colon)), raw[0].substring(colon + 1));
		}
		// Scalars take the same text conversion as assign.
		return canonical(t, raw[0]);
	}

	private static Object deserializeOne(SettingType t, String raw)
	{
		if (!"LIST".equals(t.getTypeId()) && !"MAP".equals(t.getTypeId()))
			return deserialize(t, new String[]{raw});
		try {
			// Reverses one: the JSON array text is split back into strings; malformed text is
			// rethrown as IllegalArgumentException.
			JSONArray array = new JSONArray(raw);
			String[] parts = new String[array.length()];
			for (int i = 0; i < parts.length; i++)
				parts[i] = array.getString(i);
			return deserialize(t, parts);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad nested setting value: " + raw, e);
		}
	}
}
