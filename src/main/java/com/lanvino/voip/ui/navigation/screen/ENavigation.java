/*
 * The ordinal of each constant is also an index: NavigationScreen builds its tab list in values()
 * order and looks tabs up with mTabs.get(tab.ordinal()), so the two must stay in step.
 */
package com.lanvino.voip.ui.navigation.screen;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;

/**
 * The tabs of the main window, in display order, with the screen group each one shows and the
 * screen it opens on.
 */
public enum ENavigation {
	/**
	 * Moving a constant changes both where its tab is shown and which entry of the
	 * NavigationScreen tab list it maps to.
	 */
	Phone(EScreenGroup.Phone, EScreen.DialerScreen, R.drawable.tab_icon_phone, R.drawable.tab_icon_phone_selected),
	Contacts(EScreenGroup.Contact, EScreen.UnifiedContactsScreen, R.drawable.tab_icon_contacts, R.drawable.tab_icon_contacts_selected),
	CallLog(EScreenGroup.CallLog, EScreen.CallLogMainScreen, R.drawable.tab_icon_call_log, R.drawable.tab_icon_call_log_selected),
	Im(EScreenGroup.Im, EScreen.ImSessionScreen, R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected),
	/**
	 * More maps to the Settings group, so any screen of that group marks this tab selected.
	 */
	More(EScreenGroup.Settings, EScreen.MainMoreScreen, R.drawable.tab_icon_more, R.drawable.tab_icon_more_selected);

	private final EScreenGroup mScreenGroup;
	private final EScreen mDefaultScreen;
	private final int mIconId;
	private final int mSelectedIconId;

	private ENavigation(EScreenGroup screenGroup, EScreen defaultScreen, int iconId, int selectedIconId) {
		mScreenGroup = screenGroup;
		mDefaultScreen = defaultScreen;
		mIconId = iconId;
		mSelectedIconId = selectedIconId;
	}

	public EScreenGroup getScreenGroup() {
		return mScreenGroup;
	}

	public EScreen getDefaultScreen() {
		return mDefaultScreen;
	}

	public int getIconId() {
		return mIconId;
	}

	public int getSelectedIconId() {
		return mSelectedIconId;
	}
}
