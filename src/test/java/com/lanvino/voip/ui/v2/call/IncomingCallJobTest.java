package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The incoming call job: a call from the network is shown with its caller, answered by sliding the accept panel, and hung up. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

	@Test
	public void incomingCallIsShownAnsweredAndHungUp() throws Exception {
		CallJobs.startWithAccount("");
		int handle = SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		CallJobs.settle();

		CallActivity call = CallJobs.callScreen();
		assertEquals(View.VISIBLE, call.getUnifiedScreen().answerPanel.getVisibility());
		assertEquals("Bob", call.getCallScreen().callNameNumber.getText().toString());
		assertEquals("Incoming call from", call.getCallScreen().callState.getText().toString());
		((Panel) call.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel)).setOpen(true, false);
		CallJobs.settle();
		assertEquals(SdkStandIn.CONVERSATION_STATE_CONNECTED, (int) ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mState"));
		assertEquals("In call", call.getCallScreen().callState.getText().toString());
		assertEquals(View.GONE, call.getUnifiedScreen().answerPanel.getVisibility());

		call.getCallScreen().hangup.performClick();
		CallJobs.settle();
		assertTrue(CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());
	}
}
