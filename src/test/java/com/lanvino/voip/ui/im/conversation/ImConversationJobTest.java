package com.lanvino.voip.ui.im.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.list.ImSessionScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The IM job: start a conversation with a buddy from the IM tab, add a canned reply, send it; it is stored and listed; delete the conversation. */
@RunWith(RobolectricTestRunner.class)
public class ImConversationJobTest {

	@Test
	public void sendImWithCannedReplyThenDeleteConversation() throws Exception {
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		AccTemplate template = new AccTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(0));
		template.set(EAccSetting.AccountName, "alice");
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Domain, "localhost");
		template.set(EAccSetting.Password, "pw");
		template.set(EAccSetting.IsIMPresence, true);
		template.setAutoEnable(true);
		assertEquals(EAccountResult.Success, main.getUIController().getAccountsUICBase().getUICtrlEvents().createAccount(template));
		AppHarness.idle();
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);
		assertTrue(Controllers.get().buddy.addNewBuddyWithName(account, "bob@localhost", -1, "Bob", null, EAccountType.Sip));

		main.getScreenManager().showTab(ENavigation.Im);
		AppHarness.idle();
		ImSessionScreen sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		sessions.getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession).performClick();
		AppHarness.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCannedMessages));
		AppHarness.idle();
		ViewGroup canned = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_lvMessages);
		canned.getChildAt(0).findViewById(R.id.canned_im_item_tvCannedIM).performClick();
		AppHarness.idle();
		EditText text = (EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText);
		String reply = text.getText().toString();
		assertTrue(reply, reply.length() > 0);
		shown.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage).performClick();
		AppHarness.idle();
		assertEquals("", text.getText().toString());
		RecyclerView messages = (RecyclerView) shown.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		assertTrue(messages.getAdapter().getItemCount() > 0);

		List<ImSession> stored = main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
		assertEquals(1, stored.size());
		InstantMessage sent = stored.get(0).getMessages().get(stored.get(0).getMessages().size() - 1);
		assertEquals(reply, sent.getMessage());
		assertNotNull(sent.getDateDelivered());

		// Back to the list, which shows the conversation; tapping it opens it with the message.
		shown.getScreenLayout().findViewById(R.id.im_message_screen_ibBack).performClick();
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		messages = (RecyclerView) shown.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		assertTrue(messages.getAdapter().getItemCount() > 0);
		shown.getScreenLayout().findViewById(R.id.im_message_screen_ibBack).performClick();
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		android.view.ContextMenu menu = contextMenu(list);
		sessions.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, 0));
		assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
		AppHarness.idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions().size());
	}

	private static android.view.ContextMenu contextMenu(View anchor) {
		@SuppressWarnings("unchecked")
		Class<android.view.ContextMenu> builder = (Class<android.view.ContextMenu>) ReflectionHelpers.loadClass(
				anchor.getClass().getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder");
		return ReflectionHelpers.callConstructor(builder, ClassParameter.from(android.content.Context.class, anchor.getContext()));
	}
}
