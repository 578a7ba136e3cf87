package com.lanvino.voip.ui.settings.accounts;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.core.SettingsFragmentScreen;

/**
 * Creates or edits an account (as the accounts UI controller's account action says) with the
 * settings of an {@link AccountDetailsFragment}.
 */
public class AccountDetailsScreen extends SettingsFragmentScreen {

	public AccountDetailsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected SettingsFragmentBase createFragment() {
		return new AccountDetailsFragment();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountDetailsScreen;
	}
}
