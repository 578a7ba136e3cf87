package com.lanvino.voip.ui.contacts.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.buddy.data.BuddyDB;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The buddy job: on the (labelled) Buddies tab an XMPP buddy is added; it is kept in BuddyDB and listed. */
@RunWith(RobolectricTestRunner.class)
public class BuddiesJobTest {

	@Test
	public void xmppBuddyIsAddedStoredAndListed() throws Exception {
		MainActivity main = ContactsJobs.startWithXmppAccount();
		UnifiedContactsScreen shown = ContactsJobs.addXmppBuddy(main, "carol@localhost", "Carol");

		BuddyDB db = new BuddyDB(RuntimeEnvironment.getApplication()).open();
		List<XmppBuddy> stored = db.getAllXmppBuddies();
		db.close();
		assertEquals(1, stored.size());
		assertEquals("carol@localhost", stored.get(0).getImAddress());
		String rows = ContactsJobs.rows((RecyclerView) shown.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view));
		assertTrue(rows, rows.contains("Carol"));
		assertEquals("Contacts Buddies", ContactsJobs.texts(shown.getScreenLayout().findViewById(R.id.unified_contacts_screen_tabs_layout)).trim());
	}
}
