package com.lanvino.voip.ui;

/**
 * Listener of ButtonPreference2, told the key of the preference whose button was clicked.
 */
public interface IButtonPreferenceListener {
	void onButtonPreferenceClick(String key);
}
