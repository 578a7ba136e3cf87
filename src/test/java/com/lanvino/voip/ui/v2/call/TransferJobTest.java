package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The transfer jobs: Transfer in the call menu opens the dialer and hands the call to the number
 * dialed (REFER), and Call park hands it to the park extension; our leg ends once the far end
 * reports the transfer done. With a second call added, Transfer hands the held call over to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

	@Test
	public void callIsTransferredParkedAndHandedToTheSecondCall() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		Controllers.get().settings.set(ESetting.FeatureCallPark, true);
		Controllers.get().settings.set(ESetting.CallParkExtension, "7500");
		Controllers.get().settings.set(ESetting.CallParkLocation, "bay 3");

		int first = CallJobs.connectedCall(main, "5551");
		CallActivity call = CallJobs.callScreen();
		CallJobs.toMainActivity(main, call, CallJobs.menuItem(call, R.id.miTransfer));
		DialerScreenWrapper dialer = CallJobs.dialer(main);
		dialer.edit.setText("7400");
		dialer.btnDial.performClick();
		CallJobs.settle();
		assertEquals("no call to the target", 1, Controllers.get().phone.getCallCount());
		assertTransferredAndEnded(first, "sip:7400@localhost");

		int second = CallJobs.connectedCall(main, "5552");
		call = CallJobs.callScreen();
		call.onMenuItemClick(CallJobs.menuItem(call, R.id.miCallPark));
		assertEquals("Call parked at bay 3", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		CallJobs.settle();
		assertTransferredAndEnded(second, "sip:7500@localhost");

		int third = CallJobs.connectedCall(main, "5553");
		call = CallJobs.addedCall(main, CallJobs.callScreen(), "6000");
		for (ImageView control : new ImageView[] { call.getCallScreen().swapCalls, call.getCallScreen().callPanel.mergeCalls })
			AppHarness.laidOut(control);
		call.onMenuItemClick(CallJobs.menuItem(call, R.id.miTransfer));
		CallJobs.settle();
		assertTrue(requests(third).toString(), requests(third).contains("transfer sip:6000@localhost"));
	}

	/** The call was handed over with a REFER to target; once the far end reports it done (1320/200) our leg ends. */
	private static void assertTransferredAndEnded(int handle, String target) throws Exception {
		assertTrue(requests(handle).toString(), requests(handle).contains("transfer " + target));
		SdkStandIn.remoteTransferProgress(handle, 1320, 200);
		CallJobs.settle();
		assertTrue(CallJobs.conversations().isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());
		assertNull("the transfer counts as done", Controllers.get().phone.getLastError());
	}

	private static List<String> requests(int handle) {
		return ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mRequests");
	}
}
