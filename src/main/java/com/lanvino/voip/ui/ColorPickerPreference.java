package com.lanvino.voip.ui;

/**
 * Helpers of the color preferences.
 */
public class ColorPickerPreference
{
	/**
	 * Parses a color setting: 8 (ARGB) or 6 (RGB, opaque) hex digits, optionally prefixed with
	 * "#" or "0x". Any other text throws NumberFormatException.
	 */
	public static int convertToColorInt(String argb) throws NumberFormatException
	{
		String hex = argb.startsWith("#") ? argb.substring(1) : argb;
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() == 6)
			hex = "FF" + hex;
		if (hex.length() != 8)
			throw new NumberFormatException("not a color: " + argb);
		return (int) Long.parseLong(hex, 16);
	}
}
