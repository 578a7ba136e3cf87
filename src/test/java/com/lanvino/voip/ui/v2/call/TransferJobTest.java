package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The transfer job: Transfer in the call menu opens the dialer, the number typed is called, and Transfer hands the first call over to it. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

	@Test
	public void callIsTransferredToTheNumberDialed() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		DialerScreenWrapper dialer = CallJobs.dialer(main);
		dialer.edit.setText("5551");
		dialer.btnDial.performClick();
		CallJobs.settle();
		int first = CallJobs.conversations().keySet().iterator().next();
		CallActivity call = CallJobs.callScreen();
		SdkStandIn.remoteAnswer(first);
		CallJobs.settle();
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);

		call.onMenuItemClick(transferItem(call));
		assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		system.callActivityOnRestart(main);
		system.callActivityOnStart(main);
		system.callActivityOnResume(main);
		CallJobs.settle();
		dialer = CallJobs.dialer(main);
		dialer.edit.setText("6000");
		dialer.btnDial.performClick();
		CallJobs.settle();
		assertEquals(2, Controllers.get().phone.getCallCount());
		int second = -1;
		for (Object handle : CallJobs.conversations().keySet())
			if ((Integer) handle != first)
				second = (Integer) handle;
		assertEquals("sip:6000@localhost", ReflectionHelpers.getField(CallJobs.conversations().get(second), "mRemoteAddress"));
		SdkStandIn.remoteAnswer(second);
		CallJobs.settle();

		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent("com.lanvino.voip.action.ACTIVE_CALL")));
		call = CallJobs.callScreen();
		call.onMenuItemClick(transferItem(call));
		CallJobs.settle();
		List<String> requests = ReflectionHelpers.getField(CallJobs.conversations().get(first), "mRequests");
		assertTrue(requests.toString(), requests.contains("transfer sip:6000@localhost"));
	}

	private static MenuItem transferItem(CallActivity call) {
		call.getCallScreen().callPanel.menu.performClick();
		Menu menu = ReflectionHelpers.<android.support.v7.widget.PopupMenu>getField(call, "mPopupOptionsMenu").getMenu();
		MenuItem item = menu.findItem(R.id.miTransfer);
		assertTrue("Transfer offered", item != null);
		return item;
	}
}
