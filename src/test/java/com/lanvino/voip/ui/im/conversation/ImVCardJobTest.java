package com.lanvino.voip.ui.im.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.im.list.ImSessionScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The IM vCard job: in a conversation with an XMPP buddy, View contact info shows the buddy's vCard. */
@RunWith(RobolectricTestRunner.class)
public class ImVCardJobTest {

	@Test
	public void conversationShowsBuddyVCard() throws Exception {
		MainActivity main = ContactsJobs.startWithXmppAccount();
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Xmpp).get(0).getStr(EAccSetting.Nickname);
		assertTrue(Controllers.get().buddy.addNewBuddyWithName(account, "carol@localhost", -1, "Carol", null, EAccountType.Xmpp));

		main.getScreenManager().showTab(ENavigation.Im);
		AppHarness.idle();
		ImSessionScreen sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		sessions.getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession).performClick();
		AppHarness.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		AppHarness.idle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof ImConversationScreen);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.miViewContactInfo));
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImVCardScreen);
		assertEquals("Carol", ((TextView) shown.getScreenLayout().findViewById(R.id.buddy_vcard_tvContactName)).getText().toString());
	}
}
