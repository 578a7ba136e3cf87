package com.lanvino.voip.ui.contacts.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.rendator.sdk.SdkStandIn;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/**
 * The friend job of a Genband build (signed in at its provisioning server, an account with the personal address book and
 * the presence watcher): a friend without a nickname is refused, with one it is added to the address book and listed
 * under Friends; a watcher's request shows under Requests, and accepting it (from its dialog, or two with Accept all) adds
 * the watcher as a friend and authorises it on the SOPI server.
 */
@RunWith(RobolectricTestRunner.class)
public class GBFriendsEditJobTest {

	@Test
	public void friendIsAddedAndRequestAccepted() throws Exception {
		// A Genband build: the feature is on from the first start, as its branding would have it.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString(ESetting.FeatureGenband.getName(), "[\"true\"]").commit();
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		Controllers.get().settings.set(ESetting.ImPresence, true);
		// The user opens the onboarding link, which signs in at the provisioning server; bob's account has the address book, watcher and directory.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=bob&password=bob-pw"))));
		for (int i = 0; i < 100 && Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn; i++)
			ContactsJobs.settle();
		ContactsJobs.settle();

		UnifiedContactsScreen contacts = ContactsJobs.openContactsTab(main);
		contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_friends_tab).performClick();
		ContactsJobs.settle();
		ContactsJobs.clickMenu(main, R.id.miAddContact);
		GBFriendsEditScreen edit = (GBFriendsEditScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// The empty form's fields say what they take.
		assertEquals("First name|Last name|Nickname|Email", ContactsJobs.hints(edit.getScreenLayout(),
				R.id.contacts_edit_gb_etFirstName, R.id.contacts_edit_gb_etLastName, R.id.contacts_edit_gb_etNickname, R.id.contacts_edit_gb_etEmail));
		((EditText) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_etFirstName)).setText("Erin");
		// The form scrolls: each number row has a size, and the presence box its word.
		ViewGroup phones = (ViewGroup) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_llPhoneContainer);
		for (int i = 0; i < phones.getChildCount(); i++)
			AppHarness.laidOut(phones.getChildAt(i));
		CheckBox subscribe = (CheckBox) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_cbSubscribePresence);
		assertTrue(subscribe.getHeight() > 0);
		assertEquals("Subscribe to presence", subscribe.getText().toString());
		((EditText) phones.findViewWithTag(-999)).setText("erin@localhost");
		edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_ibSaveContact).performClick();
		AppHarness.idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertSame(edit, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen));
		refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		((EditText) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_etNickname)).setText("erin");
		edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_ibSaveContact).performClick();
		ContactsJobs.settle();
		// Saving returns to the contacts screen on its Friends page, which lists her (the Contacts page lists device contacts).
		contacts = (UnifiedContactsScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		RecyclerView list = (RecyclerView) contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
		String rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Erin"));

		// Frank asks to see bob's presence: the request shows; accepting it from its dialog makes him a friend.
		SdkStandIn.watcherRequest("bob", "sip:frank@localhost", "Frank");
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Frank"));
		assertTrue(ContactsJobs.texts(contacts.getScreenLayout()).contains(main.getString(com.google.android.gms.R.string.tDisplayOnlyBuddyRequests)));
		ContactsJobs.tapRow(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Erin") && rows.contains("Frank"));

		// Grace and Henry ask too: Accept all makes both friends; the server holds the three as authorised watchers.
		SdkStandIn.watcherRequest("bob", "sip:grace@localhost", "Grace");
		SdkStandIn.watcherRequest("bob", "sip:henry@localhost", "Henry");
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Grace") && rows.contains("Henry"));
		// Accept and Decline stand apart, not as one word.
		View accept = AppHarness.laidOut(contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_accept_all));
		assertTrue(contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_decline_all).getLeft() > accept.getRight());
		accept.performClick();
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Erin") && rows.contains("Frank") && rows.contains("Grace") && rows.contains("Henry"));
		assertEquals("[sip:frank@localhost, sip:grace@localhost, sip:henry@localhost]", SdkStandIn.authorizedWatchers("bob").toString());

		// The directory search finds the entry by part of its name.
		contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_directory_tab).performClick();
		ContactsJobs.settle();
		((EditText) contacts.getScreenLayout().findViewById(R.id.search_elevated_box)).setText("ERI");
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Erin") && !rows.contains("Frank"));
	}
}
