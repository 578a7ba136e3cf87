package com.lanvino.common.customelements.colorpicker;

import com.lanvino.common.controller.settings.ESetting;

/**
 * A brand colour being edited: the colour setting, its shown name, its default and its current
 * value.
 */
public class BriaColor {
	private final int mDefault;
	private int mValue;
	private final ESetting mColorSetting;
	private final String mName;

	public BriaColor(int defaultValue, int value, ESetting colorSetting, String name) {
		mDefault = defaultValue;
		mValue = value;
		mColorSetting = colorSetting;
		mName = name;
	}

	public int getDefault() {
		return mDefault;
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	/** the value without transparency */
	public int getFullAlphaValue() {
		return mValue | 0xFF000000;
	}

	public ESetting getColorSetting() {
		return mColorSetting;
	}

	public String getName() {
		return mName;
	}
}
