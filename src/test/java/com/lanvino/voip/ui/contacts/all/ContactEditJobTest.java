package com.lanvino.voip.ui.contacts.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The contact edit job, from the start with nothing else set up: a contact with four numbers is added (saved, toast), renamed
 * (its number keeps its '+') with one number deleted and its e-mail changed, and deleted; the device's contacts and the list
 * follow, and the edit keeps the second e-mail and the job title another app gave the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditJobTest {

	@Test
	public void contactIsAddedEditedAndDeleted() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ContactsJobs.openContactsTab(main);

		ContactsJobs.clickMenu(main, R.id.miAddContact);
		ContactsJobs.grantAsked(main);
		ContactEditScreen edit = (ContactEditScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// The empty form's fields say what they take.
		assertEquals("First name|Last name|Company|Email", ContactsJobs.hints(edit.getScreenLayout(),
				R.id.contact_edit_etFirstName, R.id.contact_edit_etLastName, R.id.contact_edit_etCompany, R.id.contact_edit_etEmail));
		((EditText) edit.getScreenLayout().findViewById(R.id.contact_edit_etFirstName)).setText("Dave");
		((EditText) edit.getScreenLayout().findViewById(R.id.contact_edit_etLastName)).setText("Doe");
		// Four numbers: below the third row the form scrolls, and its add-number button keeps its size.
		ViewGroup numbers = (ViewGroup) edit.getScreenLayout().findViewById(R.id.contact_edit_phones_container);
		String[] typed = { "5554321", "5551111", "5552222", "5553333" };
		for (int i = 0; i < typed.length; i++) {
			if (i > 0)
				tap(edit.getScreenLayout().findViewById(R.id.contact_edit_phone_add));
			((EditText) numbers.getChildAt(i).findViewById(R.id.contacts_edit_item_etNumber)).setText(typed[i]);
		}
		back(main);
		assertEquals("Contact saved", ContactsJobs.texts(ShadowToast.getLatestToast().getView()).trim());
		assertEquals("Dave Doe", ContactsJobs.rows(list(main)));
		assertEquals("5554321|5551111|5552222|5553333", deviceNumbers());
		addData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dave@home.example", null);
		addData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dave@work.example", null);
		addData(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", "Engineer");
		ContactsJobs.settle();

		ContactsJobs.tapRow(list(main), 0);
		ContactsJobs.clickMenu(main, R.id.miContactDetailsEdit);
		edit = (ContactEditScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// The number type chooser is open when the home-screen widget's Phone and then Contacts buttons are used:
		// the form comes back with the chooser open.
		tap(edit.getScreenLayout().findViewById(R.id.contacts_edit_item_bPhoneType));
		for (String widget : new String[] { "ACTION_WIDGET_SMP_PHONE", "ACTION_WIDGET_SMP_CONTACTS" }) {
			ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, new Intent(widget)));
			ContactsJobs.settle();
		}
		edit = (ContactEditScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		chooser.cancel();
		((EditText) edit.getScreenLayout().findViewById(R.id.contact_edit_etLastName)).setText("Dune");
		((EditText) edit.getScreenLayout().findViewById(R.id.contacts_edit_item_etNumber)).setText("+49 30 5559876");
		((EditText) edit.getScreenLayout().findViewById(R.id.contact_edit_etEmail)).setText("dave@new.example");
		numbers = (ViewGroup) edit.getScreenLayout().findViewById(R.id.contact_edit_phones_container);
		tap(numbers.getChildAt(3).findViewById(R.id.contacts_edit_item_ibDelete));
		back(main);
		back(main);
		assertEquals("Dave Dune", ContactsJobs.rows(list(main)));
		assertEquals("+49305559876|5551111|5552222", deviceNumbers());
		assertEquals("dave@new.example|dave@work.example", deviceData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
		assertEquals("Acme Engineer", deviceData(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE));

		ContactsJobs.tapRow(list(main), 0);
		ContactsJobs.clickMenu(main, R.id.miContactDetailsEdit);
		ContactsJobs.clickMenu(main, R.id.miContactEditDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactsJobs.settle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof UnifiedContactsScreen);
		assertEquals("", ContactsJobs.rows(list(main)));
		assertEquals("", deviceNumbers());
	}

	private static RecyclerView list(MainActivity main) {
		return (RecyclerView) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(R.id.unified_contacts_screen_recycler_view);
	}

	/** Taps the button, which has a size and an image as laid out. */
	private static void tap(View button) {
		AppHarness.idle();
		AppHarness.tap(button);
		AppHarness.idle();
	}

	private static void back(MainActivity main) throws InterruptedException {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ContactsJobs.settle();
	}

	/** Another app adds a row of the kind (DATA1, DATA4) to the device's only contact. */
	private static void addData(String mimeType, String data1, String data4) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, null, null, null);
		assertTrue(raw.moveToFirst());
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
		raw.close();
		v.put(ContactsContract.Data.MIMETYPE, mimeType);
		v.put(ContactsContract.Data.DATA1, data1);
		v.put(ContactsContract.Data.DATA4, data4);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** The device's rows of the kind, in the order added: DATA1, and DATA4 where set. */
	private static String deviceData(String mimeType) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 }, ContactsContract.Data.MIMETYPE + "=?",
				new String[] { mimeType }, ContactsContract.Data._ID);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(rows.length() == 0 ? "" : "|").append(c.getString(0)).append(c.isNull(1) ? "" : " " + c.getString(1));
		c.close();
		return rows.toString();
	}

	private static String deviceNumbers() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.Data.MIMETYPE + "=?",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		StringBuilder numbers = new StringBuilder();
		while (c.moveToNext())
			numbers.append(numbers.length() == 0 ? "" : "|").append(c.getString(0));
		c.close();
		return numbers.toString();
	}
}
