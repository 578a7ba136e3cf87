package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.SdkStandIn;
import com.rendator.sdk.pb.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The incoming call job: a call from the network is shown with its caller, answered by sliding the
 * accept panel, its statistics show the codec agreed, and it is hung up; a next call is sent to
 * voice mail with the disposition button.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

	@Test
	public void incomingCallIsShownAnsweredAndHungUp() throws Exception {
		CallJobs.startWithAccount("");
		int handle = SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		// The far end offers G.711 u-law.
		List<Conversation.MediaInfo> offer = ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mRemoteOffer");
		offer.get(0).setAudioCodec(new Conversation.AudioCodec().setPlname("PCMU").setPlfreq(8000));
		CallJobs.settle();

		CallActivity call = CallJobs.callScreen();
		assertEquals(View.VISIBLE, call.getUnifiedScreen().answerPanel.getVisibility());
		assertEquals("Bob", call.getCallScreen().callNameNumber.getText().toString());
		assertEquals("Incoming call from", call.getCallScreen().callState.getText().toString());
		// The panel's views change while the screen is laid out; Robolectric lays it out again only when asked.
		call.getUnifiedScreen().answerPanel.requestLayout();
		AppHarness.idle();
		assertTrue("caller shown", call.getCallScreen().callNameNumber.getHeight() > 0 && call.getCallScreen().callState.getHeight() > 0);
		((Panel) call.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel)).setOpen(true, false);
		CallJobs.settle();
		assertEquals(SdkStandIn.CONVERSATION_STATE_CONNECTED, (int) ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mState"));
		assertEquals("In call", call.getCallScreen().callState.getText().toString());
		assertEquals(View.GONE, call.getUnifiedScreen().answerPanel.getVisibility());

		call.onMenuItemClick(CallJobs.menuItem(call, R.id.miShowStatistics));
		CallJobs.settle();
		String statistics = ReflectionHelpers.<TextView>getField(ShadowDialog.getLatestDialog(), "mText").getText().toString();
		assertTrue(statistics, statistics.contains("G711u @8kHz"));
		ShadowDialog.getLatestDialog().dismiss();

		call.getCallScreen().hangup.performClick();
		CallJobs.settle();
		assertTrue(CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());

		Controllers.get().settings.set(ESetting.FeatureGenband, true);
		Account account = Controllers.get().accounts.getPrimaryAccount();
		account.set(EAccSetting.GenbandAccCCCDEnable, true);
		handle = SdkStandIn.incomingCall("alice", "sip:carol@localhost", "Carol", false);
		CallJobs.settle();
		call = CallJobs.callScreen();
		assertEquals(View.VISIBLE, call.getUnifiedScreen().callDisposition.getVisibility());
		assertEquals("Voicemail", call.getUnifiedScreen().btnSendToVM.getText().toString());
		call.getUnifiedScreen().btnSendToVM.performClick();
		CallJobs.settle();
		assertTrue("sent to voice mail", CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());
	}
}
