/*
 * Adds one device contact whose number is written with punctuation, then checks that lookups match
 * on its digits and that operations on things that do not exist are refused without changing the
 * contact list.
 */
package com.lanvino.common.controller.contact.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.contacts.ContactsJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the device contacts the jobs rest on: number lookup, and refusals of what does not exist. */
@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest {

	@Test
	public void numbersAreFoundWhateverTheirWritingAndMissingContactsAreRefused() throws Exception {
		AppHarness.start();
		long bob = ContactsJobs.addDeviceContact("Bob", "Brown", "(555) 123-4");
		// Contacts permission is granted after the contact is added and before the reload that
		// reads it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Controllers.get().contacts.reloadContacts();
		ContactsJobs.settle();

		// Both the SIP URI form and the spaced form reduce to the digits 5551234, the same as
		// "(555) 123-4".
		assertEquals("Bob Brown", Controllers.get().contacts.getContactByNumber("sip:5551234").getDisplayName());
		assertEquals(bob, Controllers.get().contacts.getContactID("555 12 34"));
		// One digit different (5551235) finds nothing.
		assertNull(Controllers.get().contacts.getContactByNumber("5551235"));
		// The id just after Bob's belongs to no contact, so deletion is refused.
		assertFalse(Controllers.get().contacts.deleteContact((int) bob + 1));
		assertFalse(Controllers.get().contacts.saveFavorite(new ContactFullInfo()));
		// The refused operations neither added nor removed a contact.
		assertEquals(1, Controllers.get().contacts.getContacts().size());
	}
}
