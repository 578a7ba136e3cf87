package com.lanvino.voip.ui.settings.advanced;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.core.SettingsFragmentScreen;

/**
 * The advanced settings (STUN server, RTP port, codec order, logging) of the More tab, shown by
 * an {@link AdvancedSettingsFragment}.
 */
public class AdvancedSettingsScreen extends SettingsFragmentScreen {

	public AdvancedSettingsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected SettingsFragmentBase createFragment() {
		return new AdvancedSettingsFragment();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AdvancedSettingsScreen;
	}
}
