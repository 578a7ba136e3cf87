package com.lanvino.voip.ui.contacts.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.buddy.data.BuddyDB;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.rendator.sdk.SdkStandIn;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The buddy job: on the (labelled) Buddies tab an XMPP buddy is added; it is kept in BuddyDB and listed, and under "online"
 * once it comes online. Tapping it shows its vCard (its note on one line below its name), whose Send IM opens the
 * conversation with it, headed with its name.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddiesJobTest {

	@Test
	public void xmppBuddyIsAddedStoredAndListed() throws Exception {
		MainActivity main = ContactsJobs.startWithXmppAccount();
		// The empty Add buddy form's fields say what they take.
		ContactsJobs.openContactsTab(main).getScreenLayout().findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
		ContactsJobs.settle();
		ContactsJobs.clickMenu(main, R.id.miAddContact);
		View add = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		assertEquals("Buddy address|Display name", ContactsJobs.hints(add, R.id.edit_text_add_xmpp_buddy_username, R.id.edit_text_add_xmpp_buddy_displayname));
		AppHarness.tap(add.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list));
		ContactsJobs.settle();
		UnifiedContactsScreen shown = ContactsJobs.addXmppBuddy(main, "carol@localhost", "Carol");

		BuddyDB db = new BuddyDB(RuntimeEnvironment.getApplication()).open();
		List<XmppBuddy> stored = db.getAllXmppBuddies();
		db.close();
		assertEquals(1, stored.size());
		assertEquals("carol@localhost", stored.get(0).getImAddress());
		RecyclerView list = (RecyclerView) shown.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
		String rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Carol"));
		assertEquals("Contacts Buddies", ContactsJobs.texts(shown.getScreenLayout().findViewById(R.id.unified_contacts_screen_tabs_layout)).trim());

		// "Online" chosen in the filter: empty until Carol comes online, then she shows with her note.
		Spinner filter = spinner(shown.getScreenLayout());
		AppHarness.laidOut(filter);
		filter.setSelection(1);
		ContactsJobs.settle();
		assertEquals("", ContactsJobs.rows(list));
		SdkStandIn.buddyPresence("bob", "carol@localhost", TypeMapping.mapPresenceStatus(Presence.EPresenceStatus.eAvailable), "at my desk until five, then on my mobile");
		ContactsJobs.settle();
		rows = ContactsJobs.rows(list);
		assertTrue(rows, rows.contains("Carol") && rows.contains("at my desk"));

		// Tapping her shows her vCard; Send IM opens the conversation with her, headed with her name.
		ContactsJobs.tapRow(list, 0);
		BaseScreen vcard = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + vcard, vcard instanceof BuddyVCardScreen);
		assertEquals("Carol", ((TextView) vcard.getScreenLayout().findViewById(R.id.buddy_vcard_tvContactName)).getText().toString());
		TextView note = (TextView) vcard.getScreenLayout().findViewById(R.id.buddy_vcard_tvPresenceNote);
		assertEquals("at my desk until five, then on my mobile", note.getText().toString());
		assertEquals(1, note.getLineCount());
		vcard.getScreenLayout().findViewById(R.id.buddy_vcard_ibSendIM).performClick();
		AppHarness.idle();
		BaseScreen conversation = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue(conversation instanceof ImConversationScreen);
		assertEquals("carol@localhost", main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getRemoteAddress());
		assertEquals("Carol", ((TextView) conversation.getScreenLayout().findViewById(R.id.im_message_screen_tvContactName)).getText().toString());
	}

	/** The filter chooser of the screen's toolbar. */
	private static Spinner spinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner found = spinner(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
