package com.lanvino.voip.ui.settings.preferences;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.core.SettingsFragmentScreen;

/**
 * The user preferences (ringtones, codecs, call recording, colours, ...) of the More tab, shown by
 * a {@link PreferencesFragment}.
 */
public class PreferencesScreen extends SettingsFragmentScreen {

	public PreferencesScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected SettingsFragmentBase createFragment() {
		return new PreferencesFragment();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.PreferencesScreen;
	}
}
