/*
 * Runs CallManager's rules through dialer and incoming-call jobs in one sequence: ringback plays
 * while the remote side rings and stops on answer. Incoming calls are refused without call
 * waiting, while another call is being set up and beyond two lines. A remote 486 ends a dialed
 * call with a toast giving the code. Each step starts from the calls left by the one before.
 */
package com.lanvino.common.sdkwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** CallManager's rules under the call jobs: ringback, refusing calls (no call waiting, one being set up, lines full), the end reason shown. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerRulesTest {

	@Test
	public void ringbackCallLimitsAndEndReason() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		SoundManager sound = SipStackManager.getInstance().getSoundManager();
		int first = dial(main, "5551");
		SdkStandIn.remoteRinging(first);
		CallJobs.settle();
		// A positive ringback handle means a tone is playing; -1 means it was stopped.
		assertTrue((int) ReflectionHelpers.getField(sound, "ringbackHandle") > 0);
		SdkStandIn.remoteAnswer(first);
		CallJobs.settle();
		assertEquals(-1, (int) ReflectionHelpers.getField(sound, "ringbackHandle"));

		// Call waiting is off at this point, so a call arriving during the active call gets no
		// conversation.
		int waiting = SdkStandIn.incomingCall("alice", "sip:eve@localhost", "Eve", false);
		CallJobs.settle();
		assertFalse("refused in a call without call waiting", CallJobs.conversations().containsKey(waiting));

		Controllers.get().settings.set(ESetting.FeatureCallWaiting, true);
		int second = SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		CallJobs.settle();
		// Bob's call is still ringing, so Carol's call is refused even with call waiting on.
		int whileRinging = SdkStandIn.incomingCall("alice", "sip:carol@localhost", "Carol", false);
		CallJobs.settle();
		assertTrue(CallJobs.conversations().containsKey(second));
		assertFalse("refused while another call is set up", CallJobs.conversations().containsKey(whileRinging));

		Controllers.get().phone.incomingVoipCallAccepted(second);
		CallJobs.settle();
		// With Bob accepted there are two calls, the most allowed, so Dave's call is refused.
		int third = SdkStandIn.incomingCall("alice", "sip:dave@localhost", "Dave", false);
		CallJobs.settle();
		assertFalse("refused beyond two lines", CallJobs.conversations().containsKey(third));
		assertEquals(2, Controllers.get().phone.getCallCount());

		Controllers.get().phone.hangupAll();
		CallJobs.settle();
		// The line is cleared first so the dial is not refused. The remote 486 must appear in a
		// toast starting "Call failed".
		int busy = dial(main, "5559");
		SdkStandIn.remoteHangup(busy, 486);
		CallJobs.settle();
		String shown = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString();
		assertTrue(shown, shown.startsWith("Call failed") && shown.contains("486"));
	}

	/**
	 * Types the number and presses dial, then returns the handle of the conversation whose remote
	 * address is sip:number@localhost.
	 */
	private static int dial(MainActivity main, String number) throws Exception {
		DialerScreenWrapper dialer = CallJobs.dialer(main);
		dialer.edit.setText(number);
		dialer.btnDial.performClick();
		CallJobs.settle();
		for (Object handle : CallJobs.conversations().keySet())
			if (("sip:" + number + "@localhost").equals(ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mRemoteAddress")))
				return (Integer) handle;
		throw new AssertionError("no call to " + number);
	}
}
