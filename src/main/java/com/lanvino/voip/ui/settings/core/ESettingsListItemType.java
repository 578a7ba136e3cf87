/*
 * Pairs each settings-list item with a string resource for its title and a drawable resource for
 * its icon, both fixed at construction and read through the two getters.
 */
package com.lanvino.voip.ui.settings.core;

import com.google.android.gms.R;

/**
 * Items of the settings list, in display order, with their title and icon (0: no icon).
 */
public enum ESettingsListItemType {
	/**
	 * EXTRA_ITEM reuses ABOUT's icon, and DEVELOPER reuses ADVANCED's.
	 */
	EXTRA_ITEM(R.string.tExtraSettingsItemOne, R.drawable.more_about),
	ACCOUNTS(R.string.tAccounts, R.drawable.more_accounts),
	PREFS(R.string.tPreferences, R.drawable.more_preferences),
	ADVANCED(R.string.tAdvancedSettings, R.drawable.more_settings),
	BROADWORKS(R.string.tBroadWorks, R.drawable.more_broadband),
	IN_APP(R.string.tPremiumFeatures, R.drawable.more_premium_features),
	/**
	 * The five call-management items, DND through E911, are the only ones with no icon.
	 */
	DND(R.string.call_management_DoNotDisturb, 0),
	FWD(R.string.call_management_CallForwarding, 0),
	RMN(R.string.call_management_RingMyNumbers, 0),
	BLOCKED(R.string.call_management_BlockNumbers, 0),
	E911(R.string.call_management_911, 0),
	HELP(R.string.tHelp, R.drawable.more_help),
	HELP_DESK(R.string.tSupportService, R.drawable.more_helpdesk),
	ABOUT(R.string.tAboutApp, R.drawable.more_about),
	SHARE(R.string.tSocialMediaShareTitle, R.drawable.more_share),
	SIGN_OUT(R.string.tLogoutButton, R.drawable.more_signout),
	DEVELOPER(R.string.tDebug, R.drawable.more_settings);

	private final int mStringId;
	private final int mIconId;

	private ESettingsListItemType(int stringId, int iconId) {
		mStringId = stringId;
		mIconId = iconId;
	}

	public int getStringId() {
		return mStringId;
	}

	public int getIconId() {
		return mIconId;
	}
}
