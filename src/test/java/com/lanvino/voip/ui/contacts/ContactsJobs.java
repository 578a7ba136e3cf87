package com.lanvino.voip.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.buddies.AddXMPPBuddy;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.solmetro.gd.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** Steps a user takes in the contacts screens. */
public final class ContactsJobs {

	private ContactsJobs() {}

	/** Starts the bought program with the registered account alice@localhost. */
	public static MainActivity startWithAccount() throws Exception {
		return startWithAccounts(EAccSetting.IsSMS, "alice");
	}

	/** Starts the bought program with the registered SIP accounts user@localhost, each with the feature (IsSMS, IsIMPresence) on. */
	public static MainActivity startWithAccounts(EAccSetting feature, String... users) throws Exception {
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		for (String user : users) {
			AccTemplate template = new AccTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(0));
			template.set(feature, true);
			createAccount(main, template, user);
		}
		return main;
	}

	/** Starts the bought program with IM and presence on and the registered XMPP account bob@localhost. */
	public static MainActivity startWithXmppAccount() throws Exception {
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		addXmppAccount(main, "bob");
		return main;
	}

	/** Turns IM and presence on and adds the registered XMPP account user@localhost. */
	public static void addXmppAccount(MainActivity main, String user) {
		Controllers.get().settings.set(ESetting.ImPresence, true);
		createAccount(main, new AccTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(1)), user);
	}

	/** Adds the account user@localhost (password pw) from the template, enabled and registered. */
	public static void createAccount(MainActivity main, AccTemplate template, String user) {
		template.set(EAccSetting.AccountName, user);
		template.set(EAccSetting.UserName, user);
		template.set(EAccSetting.Domain, "localhost");
		template.set(EAccSetting.Password, "pw");
		template.setAutoEnable(true);
		assertEquals(EAccountResult.Success, main.getUIController().getAccountsUICBase().getUICtrlEvents().createAccount(template));
		AppHarness.idle();
	}

	/** Adds a contact to the device's contacts as another app would; returns its id. */
	public static long addDeviceContact(String given, String family, String... numbers) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		resolver.insert(ContactsContract.Data.CONTENT_URI, name);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
		}
		return raw;
	}

	/** On the Contacts tab's Buddies list, adds the XMPP buddy with the Add menu and returns the contacts screen shown after. */
	public static UnifiedContactsScreen addXmppBuddy(MainActivity main, String address, String name) throws InterruptedException {
		UnifiedContactsScreen contacts = openContactsTab(main);
		contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
		settle();
		clickMenu(main, R.id.miAddContact);
		AddXMPPBuddy add = (AddXMPPBuddy) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		((EditText) add.getScreenLayout().findViewById(R.id.edit_text_add_xmpp_buddy_username)).setText(address);
		((EditText) add.getScreenLayout().findViewById(R.id.edit_text_add_xmpp_buddy_displayname)).setText(name);
		add.getScreenLayout().findViewById(R.id.b_save_xmpp_buddy).performClick();
		settle();
		return (UnifiedContactsScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/** Presses the Contacts tab, grants the contacts permission the screen asks for and waits for the list. */
	public static UnifiedContactsScreen openContactsTab(MainActivity main) throws InterruptedException {
		ViewGroup tabBar = main.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout();
		tabBar.getChildAt(1).findViewById(R.id.navigation_tab_button).performClick();
		grantAsked(main);
		settle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof UnifiedContactsScreen);
		return (UnifiedContactsScreen) shown;
	}

	/** Lets the loaders' and controllers' worker threads finish and their results reach the main looper. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
	}

	/** The user grants the permissions the program asks for. */
	public static void grantAsked(Activity activity) {
		AppHarness.idle();
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
				continue;
			String[] asked = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			int[] granted = new int[asked.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
			AppHarness.idle();
		}
	}

	/** Picks the item the screen shows in the options menu. */
	public static void clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item not shown", item);
		activity.onOptionsItemSelected(item);
		AppHarness.idle();
	}

	/** The texts of the list's rows as the program laid them out, joined by '|'. */
	public static String rows(RecyclerView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(i == 0 ? "" : "|").append(texts(list.getChildAt(i)).trim().replaceAll("\\s+", " "));
		return rows.toString();
	}

	/** Taps the row at the position (the first clickable view of the row, as a finger would hit it), which has a size as laid out. */
	public static void tapRow(RecyclerView list, int position) {
		View row = clickable(list.findViewHolderForAdapterPosition(position).itemView);
		AppHarness.tap(row);
		AppHarness.idle();
	}

	private static View clickable(View v) {
		if (v.isClickable())
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = clickable(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the shown views under v, separated by spaces. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The hints of the form's fields, each laid out with a size, joined with '|'. */
	public static String hints(View form, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) AppHarness.laidOut(form.findViewById(id))).getHint());
		return b.toString();
	}
}
