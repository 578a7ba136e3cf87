package com.lanvino.voip.ui.contacts.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.contact.local.DeviceContactsProvider;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.MeasuringPaint;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The buddy vCard job: tapping an XMPP buddy in the Buddies list shows its vCard; Send IM opens the conversation with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuringPaint.class)
public class BuddyVCardJobTest {

	@Test
	public void tappedBuddyShowsItsVCardAndSendsIm() throws Exception {
		DeviceContactsProvider.install();
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		Controllers.get().settings.set(ESetting.ImPresence, true);
		AccTemplate template = new AccTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(1));
		template.set(EAccSetting.AccountName, "bob");
		template.set(EAccSetting.UserName, "bob");
		template.set(EAccSetting.Domain, "localhost");
		template.set(EAccSetting.Password, "pw");
		template.setAutoEnable(true);
		assertEquals(EAccountResult.Success, main.getUIController().getAccountsUICBase().getUICtrlEvents().createAccount(template));
		AppHarness.idle();
		UnifiedContactsScreen contacts = ContactsJobs.openContactsTab(main);
		contacts.getScreenLayout().findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
		ContactsJobs.settle();
		ContactsJobs.clickMenu(main, R.id.miAddContact);
		AddXMPPBuddy add = (AddXMPPBuddy) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		((EditText) add.getScreenLayout().findViewById(R.id.edit_text_add_xmpp_buddy_username)).setText("carol@localhost");
		((EditText) add.getScreenLayout().findViewById(R.id.edit_text_add_xmpp_buddy_displayname)).setText("Carol");
		add.getScreenLayout().findViewById(R.id.b_save_xmpp_buddy).performClick();
		ContactsJobs.settle();

		UnifiedContactsScreen list = (UnifiedContactsScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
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
