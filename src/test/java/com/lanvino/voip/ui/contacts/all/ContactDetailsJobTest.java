/*
 * Walks through a device contact's details screen and uses each of its actions in turn. It adds
 * Bob Brown with a number and an e-mail address to the device's contacts, turns favourites and SMS
 * on, and opens the contact from the Contacts tab. From ContactDetailsScreen it checks the e-mail
 * intent and calls the number through the actions dialog. It then marks the contact a favourite
 * through the options menu and starts an SMS. It then checks that the left screen's number rows
 * stopped observing the status bar, and that Bob is listed under Favourites.
 */
package com.lanvino.voip.ui.contacts.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.contacts.wrappers.ContactPhoneAdapter;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.rendator.sdk.SdkStandIn;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The contact view job: from its details the contact is e-mailed, its number called, the contact made a favourite and an SMS started. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsJobTest {

	@Test
	public void contactIsEmailedCalledFavouredAndTexted() throws Exception {
		MainActivity main = ContactsJobs.startWithAccount();
		// addDeviceContact returns the raw contact id; the e-mail row below is added to that same
		// raw contact.
		long bob = ContactsJobs.addDeviceContact("Bob", "Brown", "555-1234");
		ContentValues email = new ContentValues();
		email.put(ContactsContract.Data.RAW_CONTACT_ID, bob);
		email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "bob@example.com");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
		// Favourites and SMS are switched on before the Contacts tab opens.
		Controllers.get().settings.set(ESetting.FeatureFavourites, true);
		Controllers.get().settings.set(ESetting.Sms, true);
		UnifiedContactsScreen list = ContactsJobs.openContactsTab(main);
		// Bob is the only device contact, so row 0 is his.
		ContactsJobs.tapRow((RecyclerView) list.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view), 0);
		ContactDetailsScreen details = (ContactDetailsScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);

		details.getScreenLayout().findViewById(R.id.contacts_view_ibSendEmail).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		// The e-mail intent carries the address as a one-element array in EXTRA_EMAIL.
		assertArrayEquals(new String[] { "bob@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The number row and the actions dialog's rows are painted only while pressed, so their words read.
		assertEquals(PixelFormat.TRANSPARENT, ((View) details.getScreenLayout().findViewById(R.id.buddy_vcard_item_llButton).getParent()).getBackground().getCurrent().getOpacity());
		details.getScreenLayout().findViewById(R.id.buddy_vcard_item_llButton).performClick();
		Dialog actions = ShadowDialog.getLatestDialog();
		assertTrue(actions.isShowing());
		// The actions dialog's Call row must be transparent while not pressed, like the number row
		// above.
		assertEquals(PixelFormat.TRANSPARENT, actions.findViewById(R.id.buddy_vcard_accounts_llCall).getBackground().getCurrent().getOpacity());
		actions.findViewById(R.id.buddy_vcard_accounts_llCall).performClick();
		// settle idles ten times over about half a second, giving the call time to be placed.
		ContactsJobs.settle();
		Map<Integer, ?> calls = ReflectionHelpers.getStaticField(SdkStandIn.class, "sConversations");
		assertEquals(1, calls.size());
		// The number 555-1234 is dialled as sip:5551234@localhost: the dash is dropped and the
		// account's domain localhost is added.
		assertEquals("sip:5551234@localhost", ReflectionHelpers.getField(calls.values().iterator().next(), "mRemoteAddress"));

		ContactsJobs.clickMenu(main, R.id.miContactDetailsFav);
		ContactsJobs.settle();
		Cursor starred = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.STARRED }, ContactsContract.Contacts._ID + "=" + bob, null, null);
		assertTrue(starred.moveToFirst());
		// STARRED is 1 once the options item has marked the contact a favourite.
		assertEquals(1, starred.getInt(0));

		details.getScreenLayout().findViewById(R.id.buddy_vcard_item_llButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buddy_vcard_accounts_llSms).performClick();
		AppHarness.idle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof ImConversationScreen);
		// The SMS session's remote address is the dialled number at the account's domain, without
		// the sip: prefix.
		assertEquals("5551234@localhost", main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getRemoteAddress());
		// The left details screen's number rows no longer get the status messages.
		List<Object> hearing = new ArrayList<Object>();
		// The lambda is handed each registered observer and only collects ContactPhoneAdapter
		// instances, so the count shows who still listens.
		main.getUIController().getStatusBarUICBase().getObservable().notifyObserver(observer -> {
			if (observer instanceof ContactPhoneAdapter)
				hearing.add(observer);
		});
		assertEquals(0, hearing.size());

		// Favourites is shown directly through the screen manager, and settle lets its loader fill
		// the list.
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen);
		ContactsJobs.settle();
		FavouritesListScreen favourites = (FavouritesListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// On failure, the assert message shows all the screen's visible texts; it passes when any
		// of them contains Bob.
		assertTrue(ContactsJobs.texts(favourites.getScreenLayout()), ContactsJobs.texts(favourites.getScreenLayout()).contains("Bob"));
	}
}
