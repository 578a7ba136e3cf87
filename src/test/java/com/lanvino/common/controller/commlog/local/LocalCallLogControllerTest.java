/*
 * Places three calls so that one of each kind ends up in the local call log: missed, answered
 * incoming and answered outgoing. It then checks the rows under the ALL and MISSED filters, the
 * new-missed counter and deleting only missed calls. waitForCall polls because calls are set up on
 * another thread, and rows sorts entries so the check does not depend on the order they were
 * written.
 */
package com.lanvino.common.controller.commlog.local;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** How ended calls are written (incoming 0, outgoing 1, missed 2), counted as new missed calls, filtered and deleted by kind. */
@RunWith(RobolectricTestRunner.class)
public class LocalCallLogControllerTest {

	@Test
	public void callKindsMissedCountAndDeleteMissed() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		String account = main.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);

		// Bob's call is hung up remotely with 487 before it is answered, so it is logged as missed
		// (status 2).
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false), 487);
		AppHarness.idle();
		int answered = SdkStandIn.incomingCall("alice", "sip:carol@localhost", "Carol", false);
		AppHarness.idle();
		// Accepting must reach the confirmed state before the remote hangup, so the call is logged
		// as incoming (0) and not missed.
		Controllers.get().phone.incomingVoipCallAccepted(answered);
		waitForCall(ICallStateObserver.ECallStates.STATE_CONFIRMED);
		SdkStandIn.remoteHangup(answered, 0);
		AppHarness.idle();
		// Placed from the primary account's nickname. Once the remote side answers and hangs up,
		// it is logged as outgoing (1).
		Controllers.get().phone.call("dave", account, "", CallData.ECallType.Generic);
		waitForCall(ICallStateObserver.ECallStates.STATE_CALLING);
		// waitForCall has just checked that this is the only call, so index 0 is the outgoing one.
		int outgoing = Controllers.get().phone.getCallListCopy().get(0).getCallId();
		SdkStandIn.remoteAnswer(outgoing);
		waitForCall(ICallStateObserver.ECallStates.STATE_CONFIRMED);
		SdkStandIn.remoteHangup(outgoing, 0);
		AppHarness.idle();

		// The log controller is read from the service's mController field through reflection.
		ICommLogCtrlEvents log = ((IController) ReflectionHelpers.getField(AppHarness.service(), "mController")).getLocalCommLogCtrl().getEvents();
		log.setCallLogFilterType(ECallLogFilterType.ALL);
		assertEquals(Arrays.asList("bob 2", "carol 0", "dave 1"), rows(log));
		log.setCallLogFilterType(ECallLogFilterType.MISSED);
		assertEquals(Arrays.asList("bob 2"), rows(log));
		assertEquals(1, log.getMissedCallCount());
		// Marking as read clears the counter but keeps the missed entry in the log.
		log.markAllRead();
		assertEquals(0, log.getMissedCallCount());

		// Only Bob's missed entry goes away; switching back to ALL shows that the other two kinds
		// remain.
		log.deleteMissedCallsLog();
		log.setCallLogFilterType(ECallLogFilterType.ALL);
		assertEquals(Arrays.asList("carol 0", "dave 1"), rows(log));
	}

	/** Calls are placed and answered by the call manager's feature thread: waits until the only call is in this state. */
	private static void waitForCall(ICallStateObserver.ECallStates state) throws InterruptedException {
		// Up to 200 rounds of idling plus 10 ms sleeps, roughly two seconds, before the test fails
		// listing the current calls.
		for (int i = 0; i < 200; i++) {
			AppHarness.idle();
			List<CallData> calls = Controllers.get().phone.getCallListCopy();
			// Exactly one call is required, so a call left over from an earlier step also keeps
			// the loop waiting.
			if (calls.size() == 1 && calls.get(0).getCallState() == state)
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("no call in state " + state + ": " + Controllers.get().phone.getCallListCopy());
	}

	/** "number callstat" of each listed entry, sorted. */
	private static List<String> rows(ICommLogCtrlEvents log) {
		List<String> rows = new ArrayList<String>();
		// Indexes run over the list as filtered by the current filter type.
		for (int i = 0; i < log.getListSize(); i++)
			rows.add(log.getCommLogItem(i).getNumber() + " " + log.getCommLogItem(i).getCallStatus());
		Collections.sort(rows);
		return rows;
	}
}
