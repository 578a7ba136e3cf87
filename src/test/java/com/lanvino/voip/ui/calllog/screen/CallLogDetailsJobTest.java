/*
 * Runs the call-log details screen through a confirmed delete and a call to the number shown. Two
 * remotely ended incoming calls, from bob then carol, fill the log, and the missed-call intent
 * opens the list. openDetails opens the first row's details, and the confirmed delete returns to
 * the list with one row. Opening that row and placing a call must reach bob, which shows the list
 * puts the newer entry, carol, first. openDetails and callThrough are package-level statics, also
 * used by the video test in this package.
 */
package com.lanvino.voip.ui.calllog.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.calllog.CallLogEntry;
import com.lanvino.voip.ui.calllog.CallLogListScreen;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The call-log details job: open an entry, delete it (confirmed), call the number of another. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailsJobTest {

	@Test
	public void detailsDeleteAndCall() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false), 487);
		AppHarness.idle();
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:carol@localhost", "Carol", false), 487);
		AppHarness.idle();
		// onNewIntent is protected, so it is called reflectively with the missed-call
		// notification's action to open the call log list.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, new Intent("NOTIFICATION_VOIP_MISSED_CALL")));
		AppHarness.idle();

		// The first of the two rows is carol's, the later call.
		CallLogDetailsScreen details = openDetails(main, 2);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCallLogDeleteCallLog));
		AppHarness.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();

		// After the delete the list is shown again with one row, bob's, which openDetails asserts
		// before opening it.
		details = openDetails(main, 1);
		callThrough(details, "CALL", R.id.call_log_action_call_number);
		assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUri().contains("bob"));
	}

	/** Taps the details' button of the action (the screen's constant), then the dialog's number; one call is placed. */
	static void callThrough(CallLogDetailsScreen details, String action, int numberId) throws InterruptedException {
		// Each action button's tag is an index into the screen's mCallLogEntries; untagged buttons
		// are skipped.
		List<CallLogEntry> entries = ReflectionHelpers.getField(details, "mCallLogEntries");
		int wanted = ReflectionHelpers.getStaticField(CallLogDetailsScreen.class, action);
		for (int id : (int[]) ReflectionHelpers.getField(details, "mButtonIds")) {
			View button = details.getScreenLayout().findViewById(id);
			// Every tagged button whose entry's action equals the screen constant named by action
			// is clicked, for example CALL or VIDEOCALL.
			if (button.getTag() != null && entries.get((Integer) button.getTag()).action == wanted)
				button.performClick();
		}
		AppHarness.idle();
		// The click opens a dialog listing numbers; numberId picks the call or video-call row in
		// it.
		ShadowDialog.getLatestDialog().findViewById(numberId).performClick();
		AppHarness.idle();
		// The loop polls up to 200 times, 10 ms apart, idling each round until the phone
		// controller holds a call.
		for (int i = 0; i < 200 && Controllers.get().phone.getCallCount() == 0; i++) { // the call manager's feature thread places it
			Thread.sleep(10);
			AppHarness.idle();
		}
		assertEquals(1, Controllers.get().phone.getCallCount());
	}

	/** On the call log list (expecting this many rows), taps the first row; returns the details screen shown. */
	static CallLogDetailsScreen openDetails(MainActivity main, int rows) {
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof CallLogListScreen);
		ListView list = (ListView) shown.getScreenLayout().findViewById(R.id.call_log_list);
		assertEquals(rows, list.getAdapter().getCount());
		// A fresh row view from the adapter is passed to performItemClick, so the list's item
		// click listener runs for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHarness.idle();
		shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof CallLogDetailsScreen);
		return (CallLogDetailsScreen) shown;
	}
}
