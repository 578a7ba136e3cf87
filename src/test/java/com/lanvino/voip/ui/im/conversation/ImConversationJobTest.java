/*
 * Runs one Robolectric test through the IM screens of MainActivity, reaching each screen through
 * its screen manager and reading the stored sessions from the IM UI controller after each step to
 * check what the screens did. After every click, menu item or incoming message it calls
 * AppHarness.idle, so queued work finishes before the next assertion. The steps must stay in this
 * order, because later checks pick sessions and list rows by position: 0 for alice's outgoing
 * session, 1 for bob's received copy and 2 for Carol's. Three private helpers find the unread-IM
 * notification, read the IM tab's badge and build a context menu for the session list.
 */
package com.lanvino.voip.ui.im.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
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
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * The IM job: start a conversation with a buddy from the IM tab (titled with the buddy's name), add a canned reply, send it;
 * it is stored, delivered to the buddy's account on this phone, which gets it as unread with a notification and the IM
 * tab's badge, as it does an IM from a remote address (from a buddy, headed with the buddy's name), answered with the keyboard's Send
 * key; delete the conversation. In a conversation with an XMPP buddy,
 * View contact info shows the buddy's vCard.
 */
@RunWith(RobolectricTestRunner.class)
public class ImConversationJobTest {

	@Test
	public void sendImWithCannedReplyThenDeleteConversation() throws Exception {
		// Two accounts on one device let an IM sent from alice arrive on bob's account, and the
		// primary account's nickname is the one the buddy is filed under.
		MainActivity main = ContactsJobs.startWithAccounts(EAccSetting.IsIMPresence, "alice", "bob");
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);
		// The buddy's address is bob's own account, so the message sent below comes back as an
		// incoming IM on bob's account.
		assertTrue(Controllers.get().buddy.addNewBuddyWithName(account, "bob@localhost", -1, "Bob", null, EAccountType.Sip));

		main.getScreenManager().showTab(ENavigation.Im);
		AppHarness.idle();
		ImSessionScreen sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// laidOut returns the view it is given, so the click goes to the same new-session button.
		AppHarness.laidOut(sessions.getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession)).performClick();
		AppHarness.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		assertEquals("Bob", ((TextView) shown.getScreenLayout().findViewById(R.id.im_message_screen_tvContactName)).getText().toString());
		// The back, call and overflow buttons go through laidOut only for its own checks, and its
		// return value is dropped.
		for (int id : new int[] { R.id.im_message_screen_ibBack, R.id.im_conversation_screen_call, R.id.im_conversation_screen_overflow })
			AppHarness.laidOut(shown.getScreenLayout().findViewById(id));

		// The menu item is handed straight to the activity as a RoboMenuItem, with no inflated
		// options menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCannedMessages));
		AppHarness.idle();
		ViewGroup canned = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_lvMessages);
		// Clicking the first canned row puts that text in the message field, and the newline added
		// next follows it.
		canned.getChildAt(0).findViewById(R.id.canned_im_item_tvCannedIM).performClick();
		AppHarness.idle();
		EditText text = (EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText);
		// Below the messages, the new-line row shows its word and adds a line break.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCannedMessages));
		AppHarness.idle();
		// The canned dialog is opened a second time, because the first pick closed the last
		// dialog.
		TextView newLine = AppHarness.laidOut((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_tvCannedIM_newLine));
		assertEquals("New line", newLine.getText().toString());
		// The tap goes to the row, the text view's parent, not to the text view itself.
		AppHarness.tap((View) newLine.getParent());
		AppHarness.idle();
		String reply = text.getText().toString();
		// A length above 1 proves the canned text came before the line break and that the reply is
		// not just the "\n".
		assertTrue(reply, reply.length() > 1 && reply.endsWith("\n"));
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage)).performClick();
		AppHarness.idle();
		// The field is empty after Send, which shows the message left the editor.
		assertEquals("", text.getText().toString());
		RecyclerView messages = (RecyclerView) shown.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		assertTrue(messages.getAdapter().getItemCount() > 0);

		List<ImSession> stored = main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
		// Two sessions: alice's outgoing one at index 0 and bob's incoming copy at index 1, the
		// order the get(0) and get(1) calls below rely on.
		assertEquals(2, stored.size());
		// The last message of alice's session is the one just sent, and it must match the reply
		// text exactly, newline included.
		InstantMessage sent = stored.get(0).getMessages().get(stored.get(0).getMessages().size() - 1);
		assertEquals(reply, sent.getMessage());
		assertNotNull(sent.getDateDelivered());

		// Bob's account got it from alice: unread, with a notification and the IM tab's badge.
		ImSession received = stored.get(1);
		assertEquals("bob@localhost", received.getAccountId());
		assertEquals("alice@localhost", received.getRemoteAddress());
		assertEquals(reply, received.getLastMessage().getMessage());
		assertEquals(1, received.getNumberOfUnreadMessages());
		// The notification text is the sending account's name, alice.
		assertEquals("alice", unreadImNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The badge reads "1", matching bob's single unread message.
		assertEquals("1", imTabBadge(main));

		// An IM from a remote address does the same; from a buddy of the account, the conversation has the buddy's name.
		assertTrue(Controllers.get().buddy.addNewBuddyWithName("bob@localhost", "carol@example.com", -1, "Carol Ray", null, EAccountType.Sip));
		// Carol is a buddy of bob's account, so the session this message opens should carry her
		// buddy name, not the bare address.
		SdkStandIn.incomingMessage("bob", "carol@example.com", "hi bob", false);
		AppHarness.idle();
		stored = main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
		// A third session is appended at index 2, and the badge then counts both unread messages
		// as "2".
		assertEquals(3, stored.size());
		assertEquals("carol@example.com", stored.get(2).getRemoteAddress());
		assertEquals("hi bob", stored.get(2).getLastMessage().getMessage());
		assertNotNull(unreadImNotification());
		assertEquals("2", imTabBadge(main));

		// Back to the list, which shows Carol's conversation; tapping it opens it, headed with her name, with the message.
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_message_screen_ibBack)).performClick();
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		// One row per stored session, in storage order, so Carol's conversation is row 2.
		assertEquals(3, list.getChildCount());
		assertTrue(ContactsJobs.texts(list.getChildAt(2)).contains("Carol Ray"));
		AppHarness.laidOut(list.getChildAt(2).findViewById(R.id.im_session_item_first_name));
		// Position and id are both 2, Carol's row.
		list.performItemClick(list.getChildAt(2), 2, 2);
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		assertEquals("Carol Ray", ((TextView) shown.getScreenLayout().findViewById(R.id.im_message_screen_tvContactName)).getText().toString());
		messages = (RecyclerView) shown.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		assertTrue(messages.getAdapter().getItemCount() > 0);
		// The keyboard's Send key sends the reply.
		text = (EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText);
		text.setText("thanks");
		EditorInfo keyboard = new EditorInfo();
		InputConnection input = text.onCreateInputConnection(keyboard);
		// The mask keeps only the action bits and the no-enter flag, so the result is exactly
		// IME_ACTION_SEND only if the action is Send and the flag is clear; with the flag set the
		// keyboard would show no action key.
		assertEquals(EditorInfo.IME_ACTION_SEND, keyboard.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
		// Simulates the keyboard's Send key through the field's input connection rather than the
		// send button.
		input.performEditorAction(EditorInfo.IME_ACTION_SEND);
		AppHarness.idle();
		// Session 2 is read again from the controller, and its last message must now be the typed
		// reply.
		assertEquals("thanks", main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions().get(2).getLastMessage().getMessage());
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_message_screen_ibBack)).performClick();
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		// The helper below supplies a real, empty ContextMenu for onCreateContextMenu to fill.
		android.view.ContextMenu menu = contextMenu(list);
		// The menu is built for row 0, alice's session, and its first item is then run; the counts
		// dropping from 3 to 2 show it deletes that conversation.
		sessions.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, 0));
		assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
		AppHarness.idle();
		assertEquals(2, list.getAdapter().getCount());
		// Both the list adapter and the stored sessions must drop to 2.
		assertEquals(2, main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions().size());
		// The conversations left have stopped their participant matchers' worker threads.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("ParticipantMatcher")) {
				// Each thread named with the ParticipantMatcher prefix gets up to 2 s to end, and
				// one still alive fails the test.
				thread.join(2000);
				assertFalse(thread.isAlive());
			}

		// In a conversation with an XMPP buddy, View contact info shows the buddy's vCard.
		ContactsJobs.addXmppAccount(main, "dave");
		// The first XMPP account, added just before for dave, is the account the XMPP buddy is
		// filed under.
		String xmpp = main.getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Xmpp).get(0).getStr(EAccSetting.Nickname);
		assertTrue(Controllers.get().buddy.addNewBuddyWithName(xmpp, "carol@localhost", -1, "Carol", null, EAccountType.Xmpp));
		AppHarness.laidOut(sessions.getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession)).performClick();
		AppHarness.idle();
		ListView buddies = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int carol = 0;
		// Scans the picker's items by their string form until "Carol"; if none matches, getItem
		// runs past the end and throws.
		while (!"Carol".equals(String.valueOf(buddies.getAdapter().getItem(carol))))
			carol++;
		buddies.performItemClick(null, carol, carol);
		AppHarness.idle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof ImConversationScreen);
		// View contact info is sent as a bare menu item, with the XMPP conversation still showing.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miViewContactInfo));
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImVCardScreen);
		assertEquals("Carol", ((TextView) shown.getScreenLayout().findViewById(R.id.buddy_vcard_tvContactName)).getText().toString());
	}

	/** The unread-IM notification shown, which opens the IM tab. */
	private static Notification unreadImNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are told apart by the action of the intent saved in their content
		// PendingIntent, and any without a content intent is skipped.
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (n.contentIntent != null && "NOTIFICATION_UNREAD_IM".equals(shadowOf(n.contentIntent).getSavedIntent().getAction()))
				return n;
		// An AssertionError with a message fails the test here, instead of a null reaching the
		// caller's extras lookup.
		throw new AssertionError("no unread-IM notification");
	}

	/** The number the IM tab shows. */
	private static String imTabBadge(MainActivity main) {
		// The tab is picked by ENavigation.Im's ordinal, so the tab bar's children must be in the
		// enum's order.
		ViewGroup tabBar = main.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout();
		// ContactsJobs.texts gathers the tab's shown text into one string, and trimming leaves
		// just the count for comparison.
		return ContactsJobs.texts(tabBar.getChildAt(ENavigation.Im.ordinal())).trim();
	}

	/**
	 * ContextMenuBuilder is a platform class outside the public SDK, so it is loaded by name
	 * through the anchor's class loader.
	 */
	private static android.view.ContextMenu contextMenu(View anchor) {
		@SuppressWarnings("unchecked")
		Class<android.view.ContextMenu> builder = (Class<android.view.ContextMenu>) ReflectionHelpers.loadClass(
				anchor.getClass().getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder");
		// Its constructor takes only a Context; reflection calls it with the anchor's context and
		// returns an empty menu.
		return ReflectionHelpers.callConstructor(builder, ClassParameter.from(android.content.Context.class, anchor.getContext()));
	}
}
