/*
 * Runs one Robolectric test through the SMS screens: it turns the Sms setting on, composes a first
 * SMS from the IM tab's SMS mode, then sends replies through ACTION_SEND_SMS intents delivered by
 * calling onNewIntent, and checks each message through lastMessage. lastMessage matches sessions
 * by type eSMS and by the start of their remote address, so a number typed with spaces or dashes
 * must end up in the one session "6045550100@localhost". missedCallNotification ends an incoming
 * call unanswered and returns the first notification that has action buttons. AppHarness.idle runs
 * after each step, so queued UI work ends before the assertions.
 */
package com.lanvino.voip.ui.im.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.list.ImSessionScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * The SMS job: compose a new SMS from the IM tab (titled as a new SMS; the recipient picker offers a contact added on the
 * device while the program runs; the number typed without a closing comma), get an answer, and reply through
 * ACTION_SEND_SMS with the bare number written with other separators, which opens the same conversation; a missed-call
 * notification's SMS button texts that caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSmsJobTest {

	@Test
	public void composeAndSendSms() throws Exception {
		// The primary account's nickname is kept as the SEND_SMS_FROM value for the intents below.
		MainActivity main = ContactsJobs.startWithAccount();
		// The Sms setting is on before the IM tab is opened and its switch-to-SMS button clicked.
		Controllers.get().settings.set(ESetting.Sms, true);
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);

		main.getScreenManager().showTab(ENavigation.Im);
		AppHarness.idle();
		ImSessionScreen sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// In SMS mode the new-session button is expected to open ImSmsScreen, not the buddy
		// picker.
		sessions.getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_sms).performClick();
		AppHarness.laidOut(sessions.getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession)).performClick();
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImSmsScreen);
		assertEquals("To:", ((EditText) AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageTo))).getHint().toString());
		// The title is compared with a string resource that comes from the com.google.android.gms
		// R class, as the code names it.
		assertEquals(main.getString(com.google.android.gms.R.string.tSmsStatusBarTickerText),
				((TextView) shown.getScreenLayout().findViewById(R.id.screen_toolbar_title)).getText().toString());
		// A contact added on the device while the program runs is offered by the recipient picker.
		ContactsJobs.addDeviceContact("Dana", "Lee", "604 555 0101");
		ContactsJobs.settle();
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_sms_screen_btnMessageTo)).performClick();
		AppHarness.idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView contacts = (ListView) picker.findViewById(R.id.lv_cl_list);
		// Exactly one entry, since Dana Lee is the only device contact.
		assertEquals(1, contacts.getAdapter().getCount());
		assertTrue(ContactsJobs.texts(contacts.getAdapter().getView(0, null, contacts)).contains("Dana Lee"));
		// The picker is closed without a pick, and the number is typed into the field instead.
		picker.dismiss();
		((EditText) shown.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageTo)).setText("604 555 0100");
		((EditText) shown.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageText)).setText("hello");
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_sms_screen_ibSend)).performClick();
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		// "604 555 0100", typed with spaces, must be stored as 6045550100@localhost, and sending
		// it switches to the conversation screen.
		InstantMessage sent = lastMessage(main, "6045550100@localhost");
		assertEquals("hello", sent.getMessage());
		assertNotNull(sent.getDateDelivered());
		SdkStandIn.incomingMessage("alice", "6045550100@localhost", "who is this?", true);
		AppHarness.idle();
		assertEquals("who is this?", lastMessage(main, "6045550100@localhost").getMessage());
		// The answer counts as one unread SMS, counted over eSMS sessions only.
		assertEquals(1, main.getUIController().getImUICBase().getUICtrlEvents().getNoOfUnreadMsgs(ImSession.ESessionType.eSMS));

		// The number comes with dashes, "604-555-0100", and must open the same conversation, so
		// the digits-only form has to match the existing session.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent("ACTION_SEND_SMS").putExtra("SEND_SMS_TO", "604-555-0100").putExtra("SEND_SMS_FROM", account)));
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof ImConversationScreen);
		((EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText)).setText("see you");
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage)).performClick();
		AppHarness.idle();
		assertEquals("see you", lastMessage(main, "6045550100@localhost").getMessage());

		// showScreen returns to the session list directly, with no back button involved.
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// One row: the first SMS, the answer and this reply all share one session.
		assertEquals(1, ((ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList)).getAdapter().getCount());

		// A contact whose first number row is empty (as another app may store it): the SMS screen of its session
		// picks the session's number and sends to that number.
		ContactsJobs.addDeviceContact("Eve", "Ray", "", "6045550103", "6045550104");
		ContactsJobs.settle();
		// The intent targets her third number, 6045550104.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent("ACTION_SEND_SMS").putExtra("SEND_SMS_TO", "6045550104").putExtra("SEND_SMS_FROM", account)));
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		((EditText) shown.getScreenLayout().findViewById(R.id.im_message_screen_etMessageText)).setText("hi Eve");
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage)).performClick();
		AppHarness.idle();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
		AppHarness.idle();
		sessions = (ImSessionScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) sessions.getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		// Rows are matched by their text, and each row containing "Eve Ray" is clicked with
		// position i and id 0.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (ContactsJobs.texts(list.getAdapter().getView(i, null, list)).contains("Eve Ray"))
				list.performItemClick(null, i, 0);
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// Opening Eve's session shows ImSmsScreen, not the conversation screen.
		assertTrue("shown: " + shown, shown instanceof ImSmsScreen);
		// The send-from button must name the session's number, 6045550104, not the empty first row
		// or 6045550103.
		assertEquals("Mobile: 6045550104", ((TextView) shown.getScreenLayout().findViewById(R.id.im_sms_screen_btnSendFrom)).getText().toString());
		((EditText) shown.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageText)).setText("are you there?");
		AppHarness.laidOut(shown.getScreenLayout().findViewById(R.id.im_sms_screen_ibSend)).performClick();
		AppHarness.idle();
		// The prefix "6045550104" matches that session's address whether or not it carries a
		// domain.
		assertEquals("are you there?", lastMessage(main, "6045550104").getMessage());

		// A missed call seen through its notification (the call log), then one from another number: the second
		// notification's SMS button texts the second caller.
		Application app = RuntimeEnvironment.getApplication();
		// Cleared activities make the next getNextStartedActivity return the activity the
		// notification starts.
		shadowOf(app).clearNextStartedActivities();
		missedCallNotification("6045550111").contentIntent.send();
		// The started intent is handed to onNewIntent, the way Android delivers it to the window
		// that is already running.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, shadowOf(app).getNextStartedActivity()));
		AppHarness.idle();
		// actions[1] is the SMS button, index 0 being the call button, and its intent must name
		// the second caller, not the first.
		missedCallNotification("6045550122").actions[1].actionIntent.send();
		assertEquals("6045550122", shadowOf(app).getNextStartedActivity().getStringExtra("SEND_SMS_TO"));
	}

	/** Misses a call from the number; returns the notification with its call and SMS buttons. */
	private static Notification missedCallNotification(String number) throws Exception {
		// SIP status 487, Request Terminated, ends the call from sip:<number>@localhost to alice
		// unanswered, so it counts as missed.
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:" + number + "@localhost", "", false), 487);
		CallJobs.settle();
		// The first notification with any action buttons is taken as the missed-call one; after
		// the first was opened, the one found should be the second caller's.
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.actions != null)
				return n;
		throw new AssertionError("no missed-call notification");
	}

	/** The last message stored in the SMS session whose remote address starts with this. */
	private static InstantMessage lastMessage(MainActivity main, String remote) {
		List<ImSession> stored = main.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
		for (ImSession session : stored)
			if (session.getSessionType() == ImSession.ESessionType.eSMS && session.getRemoteAddress().startsWith(remote))
				return session.getMessages().get(session.getMessages().size() - 1);
		// The message lists every stored session, to show which addresses were there instead.
		throw new AssertionError("no SMS session " + remote + " in " + stored);
	}
}
