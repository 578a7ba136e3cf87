package com.lanvino.voip.ui.contacts.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friend edit job without a server: a friend without a nickname is refused; with one the address book refuses (not loaded) and the form stays; cancel closes the form. */
@RunWith(RobolectricTestRunner.class)
public class GBFriendsEditJobTest {

	@Test
	public void friendNeedsNicknameAndAnAddressBook() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ContactFullInfo friend = new ContactFullInfo();
		friend.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE, "erin@localhost", true, null, null));
		main.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(friend);
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
		AppHarness.idle();
		GBFriendsEditScreen edit = (GBFriendsEditScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue(ContactsJobs.texts(edit.getScreenLayout()).contains("erin@localhost"));

		((EditText) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_etFirstName)).setText("Erin");
		edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_ibSaveContact).performClick();
		AppHarness.idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertSame(edit, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen));
		refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		((EditText) edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_etNickname)).setText("erin");
		edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_ibSaveContact).performClick();
		AppHarness.idle();
		assertEquals("Address book is not available", ContactsJobs.texts(ShadowToast.getLatestToast().getView()).trim());
		assertSame(edit, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen));
		edit.getScreenLayout().findViewById(R.id.contacts_edit_gb_ibCancel).performClick();
		AppHarness.idle();
		assertFalse(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof GBFriendsEditScreen);
	}
}
