package com.lanvino.voip.ui.contacts.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buddy vCard job: tapping an XMPP buddy in the Buddies list shows its vCard; Send IM opens the conversation with it. */
@RunWith(RobolectricTestRunner.class)
public class BuddyVCardJobTest {

	@Test
	public void tappedBuddyShowsItsVCardAndSendsIm() throws Exception {
		MainActivity main = ContactsJobs.startWithXmppAccount();
		UnifiedContactsScreen list = ContactsJobs.addXmppBuddy(main, "carol@localhost", "Carol");
		ContactsJobs.tapRow((RecyclerView) list.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view), 0);
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof BuddyVCardScreen);
		assertEquals("Carol", ((TextView) shown.getScreenLayout().findViewById(R.id.buddy_vcard_tvContactName)).getText().toString());

		shown.getScreenLayout().findViewById(R.id.buddy_vcard_ibSendIM).performClick();
		AppHarness.idle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof ImConversationScreen);
		assertEquals("carol@localhost", main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getRemoteAddress());
	}
}
