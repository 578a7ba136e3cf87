/*
 * Checks the voicemail shortcut on the dialer. It starts the app with an account given 8000, turns
 * the long-press setting on and shows the Phone tab again. It then long-presses key 1, and the
 * single resulting conversation, the call count and the call screen's state are compared with the
 * expected call to sip:8000@localhost.
 */
package com.lanvino.voip.ui.phone.dialer;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.v2.call.CallJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The voice mail job: a long press on 1 calls the account's voice mail number and opens the call screen. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailJobTest {

	@Test
	public void longPressOnOneCallsVoicemail() throws Exception {
		MainActivity main = CallJobs.startWithAccount("8000");
		Controllers.get().settings.set(ESetting.LongPressOneForVoicemail, true);
		// Leaves the Phone tab and comes back to it, so the dialer is shown again after the
		// setting is changed.
		main.setSelectedTab(com.lanvino.voip.ui.navigation.screen.ENavigation.Contacts);
		main.setSelectedTab(com.lanvino.voip.ui.navigation.screen.ENavigation.Phone);
		AppHarness.idle();

		// performLongClick fires the key's long-click handler; a short click would only type a 1.
		CallJobs.dialer(main).btn1.performLongClick();
		CallJobs.settle();

		Map<Integer, ?> conversations = CallJobs.conversations();
		assertEquals(1, conversations.size());
		assertEquals("sip:8000@localhost", ReflectionHelpers.getField(conversations.values().iterator().next(), "mRemoteAddress"));
		assertEquals(1, Controllers.get().phone.getCallCount());
		CallActivity call = CallJobs.callScreen();
		// The call is placed but never answered, so its state reads Outgoing call.
		assertEquals("Outgoing call", call.getCallScreen().callState.getText().toString());
	}
}
