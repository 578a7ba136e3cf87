/*
 * Maps each screen of the tabbed main window to the BaseScreen subclass that ScreenManager creates
 * for it, and gives each screen a numeric id. ScreenManager turns a ScreenKey's id back into a
 * constant with fromScreenID, asks getScreenClass for the class, and builds the screen by
 * reflection through a constructor taking a MainActivity. The id is the ordinal, so the order of
 * the constants is the id scheme. Back stacks, group tops and saved screen states all hold keys
 * built from these ids.
 */
package com.lanvino.voip.ui.base;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.calllog.CallLogListScreen;
import com.lanvino.voip.ui.calllog.screen.CallLogDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactViewScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactListScreen;
import com.lanvino.voip.ui.contacts.buddies.AddXMPPBuddy;
import com.lanvino.voip.ui.contacts.buddies.BuddiesListScreen;
import com.lanvino.voip.ui.contacts.buddies.BuddyVCardScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsEditScreen;
import com.lanvino.voip.ui.contacts.groups.AddFavouritesScreen;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.ui.helpers.WebViewScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.conversation.ImVCardScreen;
import com.lanvino.voip.ui.im.list.ImSessionScreen;
import com.lanvino.voip.ui.im.sms.ImSmsScreen;
import com.lanvino.voip.ui.more.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.more.LicenseMoreScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.ui.rogers.phone.dialer.DialerScreenRogers;
import com.lanvino.voip.ui.settings.about.AboutScreen;
import com.lanvino.voip.ui.settings.advanced.AdvancedSettingsScreen;
import com.lanvino.voip.ui.settings.accounts.AccountDetailsScreen;
import com.lanvino.voip.ui.settings.accounts.AccountListScreen;
import com.lanvino.voip.ui.settings.accounts.AccountTemplateListScreen;
import com.lanvino.voip.ui.settings.colors.picker.ColorPickerScreen;
import com.lanvino.voip.ui.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.settings.remotedebug.HdaScreen;
import com.lanvino.voip.ui.settings.screen.MainMoreScreen;
import com.lanvino.voip.ui.settings.share.ShareScreen;

/**
 * The screens of the main window (tabbed mode), each with the class that shows it. Constants whose
 * screen this version does not have map to no class; the {@link ScreenManager} refuses to show
 * them.
 */
public enum EScreen {
	/**
	 * Ids count from 0 in declaration order, so adding, removing or moving a constant shifts the
	 * id of each constant after it.
	 */
	NavigationScreen(NavigationScreen.class),

	DialerScreen(DialerScreen.class),
	eQuickStart(QuickStartPhoneScreen.class),
	/**
	 * A null class makes ScreenManager.showScreen log an error and return null instead of creating
	 * a screen.
	 */
	eQuickStartInCall(null),

	UnifiedContactsScreen(UnifiedContactsScreen.class),
	AllContacts(ContactListScreen.class),
	GBAllContacts(null),
	ViewContacts(ContactViewScreen.class),
	ContactEditScreen(ContactEditScreen.class),
	BuddyListScreen(BuddiesListScreen.class),
	eAddXMPPBuddy(AddXMPPBuddy.class),
	eEditGBFriendScreen(GBFriendsEditScreen.class),
	FavouritesScreen(FavouritesListScreen.class),
	AddFavouritesScreen(AddFavouritesScreen.class),
	eGroupsScreen(null),
	eViewVCard(BuddyVCardScreen.class),
	LdapContactsScreen(null),
	BroadworksContactsScreen(null),

	CallLogMainScreen(CallLogListScreen.class),
	CallLogDetailScreen(CallLogDetailsScreen.class),

	ImSessionScreen(ImSessionScreen.class),
	ImConversationScreen(ImConversationScreen.class),
	ImSmsScreen(ImSmsScreen.class),
	ImVCardScreen(ImVCardScreen.class),

	/**
	 * SettingsScreen below uses the same class, but the two constants have different ids. Their
	 * keys, and the states saved under those keys, therefore stay apart.
	 */
	MainMoreScreen(MainMoreScreen.class),
	AccountListScreen(AccountListScreen.class),
	AccountDetailsScreen(AccountDetailsScreen.class),
	AccountTemplateListScreen(AccountTemplateListScreen.class),
	/** the settings list of the More tab, where the licence and account items are */
	SettingsScreen(MainMoreScreen.class),
	PreferencesScreen(PreferencesScreen.class),
	AdvancedSettingsScreen(AdvancedSettingsScreen.class),
	ColorPickerScreen(ColorPickerScreen.class),
	AboutScreen(AboutScreen.class),
	ShareScreen(ShareScreen.class),
	HdaScreen(HdaScreen.class),
	LicenseMoreScreen(LicenseMoreScreen.class),
	InAppBillingPremiumFeaturesMoreScreen(InAppBillingPremiumFeaturesMoreScreen.class),
	WebViewScreen(WebViewScreen.class),
	CustomWebViewScreen(CustomWebViewScreen.class),
	/** The call log and in-call screens of the first BaseScreen generation. */
	CommLogMainScreen(com.lanvino.voip.ui.calllog.CallLogMainScreen.class),
	CommLogDetailScreen2(com.lanvino.voip.ui.calllog.CallLogDetailsScreen.class),
	IncomingCallPhoneScreen(com.lanvino.voip.ui.phone.IncomingCallPhoneScreen.class),
	OutgoingCallPhoneScreen(com.lanvino.voip.ui.phone.OutgoingCallPhoneScreen.class),
	InCall(com.lanvino.voip.ui.phone.InCall.class);

	/**
	 * Each non-null class needs a public constructor taking a MainActivity, because ScreenManager
	 * looks it up with getConstructor. Without one, showing the screen throws a RuntimeException.
	 */
	private final Class<? extends BaseScreen> mScreenClass;

	private EScreen(Class<? extends BaseScreen> screenClass) {
		mScreenClass = screenClass;
	}

	/** Id of the screen in a {@link com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey}. */
	public int getScreenID() {
		return ordinal();
	}

	/** The class that shows this screen, null when this version has none. */
	public Class<? extends BaseScreen> getScreenClass() {
		// DialerScreen is the only constant whose class is chosen at call time. When
		// Utils.isRogersAny() is true, DialerScreenRogers is created instead of DialerScreen, and
		// mScreenClass itself never changes.
		if (this == DialerScreen && Utils.isRogersAny()) {
			return DialerScreenRogers.class;
		}
		return mScreenClass;
	}

	public static EScreen fromScreenID(int screenId) {
		// The inverse of getScreenID: for example, id 0 gives NavigationScreen and id 1 gives
		// DialerScreen. An id below 0, or at least values().length, throws
		// ArrayIndexOutOfBoundsException.
		return values()[screenId];
	}
}
