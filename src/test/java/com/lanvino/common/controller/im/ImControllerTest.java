package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The IM controller's rules: one session per party, sending on an unregistered account fails and can be resent, delivery is reported later, unread counting, deleting. */
@RunWith(RobolectricTestRunner.class)
public class ImControllerTest {

	@Test
	public void sessionsMessagesAndFailures() throws Exception {
		MainActivity main = ContactsJobs.startWithAccounts(EAccSetting.IsIMPresence, "alice");
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);
		IImCtrlEvents im = ((com.lanvino.common.controller.IController) ReflectionHelpers.getField(AppHarness.service(), "mController")).getImCtrl().getEvents();

		// One session per party, whatever form its address takes; the SMS composer's placeholder is not kept.
		ImSession bob = im.startImSession(account, "sip:Bob@localhost", ImSession.ESessionType.eIM);
		assertSame(bob, im.startImSession(account, "bob@localhost", ImSession.ESessionType.eIM));
		im.startImSession(account, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
		assertEquals(1, im.getAllSessions().size());

		// Not registered: the message is kept as failed; once registered again, resending delivers it.
		SdkStandIn.refuseRegistration("alice", 403, "Forbidden");
		AppHarness.idle();
		InstantMessage hello = new InstantMessage(bob, InstantMessage.EInstantMessageType.Outgoing, "hello");
		assertFalse(im.sendMessage(hello));
		assertEquals(ImpsUtils.EImErrorType.eSendFailed, hello.getErrorType());
		assertNull(hello.getDateDelivered());
		assertTrue(bob.getMessages().contains(hello));
		SdkStandIn.refuseRegistration("alice", 0, null);
		AppHarness.idle();
		im.resendFailedMessage(hello);
		assertEquals(ImpsUtils.EImErrorType.eNoError, hello.getErrorType());
		AppHarness.idle();
		assertNotNull(hello.getDateDelivered());

		// Incoming messages (from the account's messaging API) count as unread until the session is read.
		SdkStandIn.incomingMessage("alice", "sip:bob@localhost", "hi", false);
		AppHarness.idle();
		assertEquals(1, im.getNoOfUnreadMsgs(ImSession.ESessionType.eIM));
		assertEquals("hi", bob.getLastMessage().getMessage());
		im.markImSessionAsRead(bob);
		assertEquals(0, im.getNoOfUnreadMsgs(ImSession.ESessionType.eIM));

		// A deleted conversation is gone; starting it again gives an empty one.
		im.deleteImSession(bob);
		assertEquals(0, im.getAllSessions().size());
		ImSession again = im.startImSession(account, "bob@localhost", ImSession.ESessionType.eIM);
		assertEquals(1, im.getAllSessions().size());
		assertEquals(0, again.getMessages().size());
	}
}
