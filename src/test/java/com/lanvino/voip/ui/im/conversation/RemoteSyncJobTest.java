package com.lanvino.voip.ui.im.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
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
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote sync job: nina's laptop has synced 52 messages from dora to the message-history server; nina signs in
 * through the onboarding link (her XMPP account syncs with that server) and the program logs in to it. The IM list
 * gets the conversation with its latest message and unread count; the laptop reading it marks it read here. Opening
 * it brings the newest 50 messages, pulling it down the other two; an IM sent gets the server's id and revision; a
 * message sent from the laptop appears in the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncJobTest {

	@Test
	public void messagesSyncWithTheHistoryServer() throws Exception {
		// Frames are drawn as on a device, so the pull-to-refresh spinner's animation ends and the refresh starts.
		ShadowView.setUseRealDrawTraversals(true);
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		for (int i = 1; i <= 52; i++)
			SdkStandIn.remoteSyncedMessage("nina@localhost", "dora@localhost", "message " + i, true);

		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=nina&password=nina-pw"))));
		for (int i = 0; i < 100 && !Controllers.get().remoteSync.isLoggedIn(); i++)
			ContactsJobs.settle();
		assertTrue(Controllers.get().remoteSync.isLoggedIn());
		ContactsJobs.settle();
		ImSession dora = main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions().get(0);
		assertEquals("dora@localhost", dora.getRemoteAddress());
		assertEquals("message 52", dora.getLastMessage().getMessage());
		assertEquals(52, dora.getNumberOfUnreadMessages());

		SdkStandIn.remoteConversationRead("nina@localhost", "dora@localhost");
		AppHarness.idle();
		assertEquals(0, dora.getNumberOfUnreadMessages());

		main.getScreenManager().showTab(ENavigation.Im);
		AppHarness.idle();
		ImSessionScreen sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		View row = list.getChildAt(0);
		assertTrue("name laid out", row.findViewById(R.id.im_session_item_first_name).getWidth() > 0);
		list.performItemClick(row, 0, 0);
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		RecyclerView messages = (RecyclerView) shown.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		assertEquals(50, messages.getAdapter().getItemCount());
		assertFalse(texts(dora).contains("message 1"));

		// The user scrolls to the top and pulls the conversation down.
		messages.scrollToPosition(0);
		AppHarness.idle();
		View swipe = shown.getScreenLayout().findViewById(R.id.im_message_screen_swipe_refresh_layout);
		long now = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 650; y += 30)
			swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 100, 650, 0));
		ContactsJobs.settle();
		assertEquals(52, messages.getAdapter().getItemCount());
		assertTrue(texts(dora).contains("message 1"));

		((EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText)).setText("on my way");
		View send = shown.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage);
		AppHarness.tap(send);
		ContactsJobs.settle();
		InstantMessage sent = dora.getLastMessage();
		assertEquals("on my way", sent.getMessage());
		// The server's 53rd item, at the account's 55th revision (52 messages, two reads, this one).
		assertEquals(53, sent.getXmppServerId());
		assertEquals(55, sent.getXmppSyncRevision());

		SdkStandIn.remoteSyncedMessage("nina@localhost", "dora@localhost", "sent from my laptop", false);
		ContactsJobs.settle();
		assertEquals("sent from my laptop", dora.getLastMessage().getMessage());
		assertEquals(54, messages.getAdapter().getItemCount());
	}

	private static List<String> texts(ImSession session) {
		List<String> texts = new ArrayList<>();
		for (InstantMessage m : session.getMessages())
			texts.add(m.getMessage());
		return texts;
	}
}
