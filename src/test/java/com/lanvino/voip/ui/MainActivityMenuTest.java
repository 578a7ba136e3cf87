/*
 * Drives MainActivity's options menu while a call is ringing in. The menu must have no Sign out
 * item. Exit must first show a warning; confirming it hangs up the call, finishes the window and
 * leaves the service stopping itself.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Options menu (no Sign out without provisioning) → Exit during a call: after the warning the call is hung up, the window closes and the service stops. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

	@Test
	public void exitDuringCallHangsUpAndStopsTheService() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		AppHarness.idle();

		RoboMenu menu = new RoboMenu(main);
		// The menu is handed only to onPrepareOptionsMenu, and its items are looked up by the ids
		// from com.solmetro.gd.R.
		main.onPrepareOptionsMenu(menu);
		assertNull("Sign out without provisioning", menu.findItem(com.solmetro.gd.R.id.miSignOut));
		main.onOptionsItemSelected(menu.findItem(com.solmetro.gd.R.id.miExit));
		AppHarness.idle();
		// Right after Exit the window is not yet finishing; pressing the positive button of the
		// latest dialog confirms the warning.
		assertFalse("the warning comes first", main.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();

		assertEquals(0, AppHarness.controllers().phone.getCallCount());
		assertTrue(main.isFinishing());
		BriaVoipService service = AppHarness.service();
		// The finished window is taken through pause, stop and destroy by reflection on its
		// perform methods; the service checks follow the destroy, expecting GETTING_KILLED and a
		// stopSelf.
		ReflectionHelpers.callInstanceMethod(main, "performPause"); // Android ends the finished window
		ReflectionHelpers.callInstanceMethod(main, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "finish"));
		ReflectionHelpers.callInstanceMethod(main, "performDestroy");
		assertEquals(BriaVoipService.EServiceState.GETTING_KILLED, service.getServiceState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
