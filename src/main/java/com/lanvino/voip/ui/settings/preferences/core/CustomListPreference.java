package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference of the app's preference screens; its summary shows the chosen entry.
 */
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		CharSequence entry = getEntry();
		return entry != null ? entry : super.getSummary();
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		notifyChanged();
	}
}
