package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The incoming call job: a call from the network is shown with its caller and its answer panel,
 * answered by sliding Accept; its statistics show the codec agreed (the first of the caller's
 * offer the phone has enabled; with that one turned off in the codec settings, the next) and the
 * packets received, with no offer to fix the audio; it is hung up. Next calls are declined by
 * sliding Decline, and sent on with the disposition buttons Mobile and Voicemail.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

	@Test
	public void incomingCallIsShownAnsweredAndHungUp() throws Exception {
		CallJobs.startWithAccount("");
		int handle = SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		CallJobs.settle();

		CallActivity call = CallJobs.callScreen();
		View panel = call.getUnifiedScreen().answerPanel;
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue("answer panel laid out", panel.getWidth() > 0 && panel.getHeight() > 0);
		assertEquals("Bob", call.getCallScreen().callNameNumber.getText().toString());
		assertEquals("Incoming call from", call.getCallScreen().callState.getText().toString());
		assertTrue("caller shown", call.getCallScreen().callNameNumber.getHeight() > 0 && call.getCallScreen().callState.getHeight() > 0);
		assertEquals("caller in the call text colour", ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorCallText)), call.getCallScreen().callNameNumber.getCurrentTextColor());
		CallJobs.slideOpen((Panel) panel.findViewById(R.id.acceptPanel));
		assertEquals(SdkStandIn.CONVERSATION_STATE_CONNECTED, (int) ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mState"));
		assertEquals("In call", call.getCallScreen().callState.getText().toString());
		assertEquals(View.GONE, panel.getVisibility());

		// The program offers to fix the audio of a call answered more than 5 s ago that received no packets.
		Thread.sleep(5500);
		String statistics = CallJobs.statistics(call);
		assertTrue(statistics, statistics.contains("G711u @8kHz") && !statistics.contains("Packets:\t0\n"));
		AppHarness.tap(call.getCallScreen().hangup);
		CallJobs.settle();
		assertTrue(CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());

		// With G.711 u-law turned off in the (mobile network) codec settings, the next codec offered is agreed.
		Controllers.get().settings.set(ESetting.G711uCell, false);
		call = ring("dave");
		CallJobs.slideOpen((Panel) call.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel));
		statistics = CallJobs.statistics(call);
		assertTrue(statistics, statistics.contains("G711a @8kHz"));
		AppHarness.tap(call.getCallScreen().hangup);
		CallJobs.settle();

		call = ring("carol");
		CallJobs.slideOpen((Panel) call.getUnifiedScreen().answerPanel.findViewById(R.id.declinePanel));
		assertTrue("declined", CallJobs.conversations().isEmpty());

		Controllers.get().settings.set(ESetting.FeatureGenband, true);
		Account account = Controllers.get().accounts.getPrimaryAccount();
		account.set(EAccSetting.GenbandAccCCCDEnable, true);
		account.set(EAccSetting.HandOffNumber, "5550100");
		call = ring("erin");
		Button mobile = call.getUnifiedScreen().btnPushToMobile;
		assertEquals("Mobile", mobile.getText().toString());
		assertTrue("Mobile laid out", mobile.getWidth() > 0 && call.getUnifiedScreen().btnSendToVM.getWidth() > 0);
		mobile.performClick();
		CallJobs.settle();
		assertTrue("pushed to mobile", CallJobs.conversations().isEmpty());

		call = ring("fred");
		assertEquals("Voicemail", call.getUnifiedScreen().btnSendToVM.getText().toString());
		call.getUnifiedScreen().btnSendToVM.performClick();
		CallJobs.settle();
		assertTrue("sent to voice mail", CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());
	}

	/** A call to alice from user@localhost, its call screen. */
	private static CallActivity ring(String user) throws InterruptedException {
		SdkStandIn.incomingCall("alice", "sip:" + user + "@localhost", user, false);
		CallJobs.settle();
		return CallJobs.callScreen();
	}
}
