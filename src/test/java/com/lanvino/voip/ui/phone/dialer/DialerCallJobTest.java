/*
 * Runs one long dialer scenario on the app started by CallJobs with an account. It checks the
 * layout and the contrast of the account row, and that an empty dial starts no call. A typed
 * number is then placed, and the call is inspected through the conversation map from CallJobs and
 * the CallActivity. Ringing and answer events for the call handle drive the call to connected
 * before it is hung up. After that, the same dialer screen is checked for redial, clear and the
 * overflow menu.
 */
package com.lanvino.voip.ui.phone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The dial job: the keypad, number field and company logo are laid out; dial with nothing typed
 * does nothing; a number typed (its last digit deleted with Backspace) is called, the call screen
 * shows it, it connects and is hung up; then dial with nothing typed fills in that number, clear
 * empties the field and the overflow icon opens the options.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerCallJobTest {

	@Test
	public void dialedNumberIsCalledShownConnectedAndHungUp() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		DialerScreenWrapper dialer = CallJobs.dialer(main);
		assertTrue("keypad and number field laid out", dialer.btn5.getHeight() > 0 && dialer.edit.getHeight() > 0);
		// AppHarness.laidOut is called on the logo view, which the class comment says is laid out.
		AppHarness.laidOut(dialer.companyLogo);
		// Reads the solid background colour of the details screen so it can be compared with the
		// account name's text colour.
		int back = ((ColorDrawable) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getBackground()).getColor();
		// Each colour is reduced to its Coloring contrast colour; different results put text and
		// background on opposite sides, so the account row can be read.
		assertNotEquals("the account row reads on the dialer", Coloring.get().getContrastColor(back), Coloring.get().getContrastColor(dialer.accountName.getCurrentTextColor()));
		// With nothing typed, dial must neither open a conversation nor start any activity.
		dialer.btnDial.performClick();
		CallJobs.settle();
		assertTrue(CallJobs.conversations().isEmpty());
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		// Presses 5, 5, 5, 1, 9; Backspace then removes the trailing 9, leaving 5551.
		for (View key : new View[] { dialer.btn5, dialer.btn5, dialer.btn5, dialer.btn1, dialer.btn9 })
			key.performClick();
		AppHarness.tap(dialer.btnBackspace);
		assertEquals("5551", dialer.edit.getText().toString());
		dialer.btnDial.performClick();
		CallJobs.settle();

		Map<Integer, ?> conversations = CallJobs.conversations();
		assertEquals(1, conversations.size());
		// The single key of the map is the call handle, used below for the call screen and for the
		// remote events.
		int handle = conversations.keySet().iterator().next();
		// mRemoteAddress is read by reflection: the typed 5551 is dialled as the SIP URI
		// sip:5551@localhost.
		assertEquals("sip:5551@localhost", ReflectionHelpers.getField(conversations.get(handle), "mRemoteAddress"));
		CallActivity call = CallJobs.callScreen();
		assertEquals(handle, call.getActiveCall().getCallId());
		assertEquals("5551@localhost", call.getCallScreen().callNameNumber.getText().toString());

		// The remote side rings and then answers for this handle, which moves the call screen's
		// state to In call.
		SdkStandIn.remoteRinging(handle);
		SdkStandIn.remoteAnswer(handle);
		AppHarness.idle();
		assertEquals("In call", call.getCallScreen().callState.getText().toString());

		// Hanging up empties the conversations, leaves no call in the phone controller and
		// finishes the call activity.
		AppHarness.tap(call.getCallScreen().hangup);
		CallJobs.settle();
		assertTrue(conversations.isEmpty());
		assertEquals(0, Controllers.get().phone.getCallCount());
		assertTrue(call.isFinishing());
		dialer = CallJobs.dialer(main);
		// Dial with an empty field now fills in the last dialled number, 5551, instead of placing
		// a call.
		dialer.btnDial.performClick();
		assertEquals("5551", dialer.edit.getText().toString());
		AppHarness.idle();
		AppHarness.tap(dialer.editClear);
		assertEquals("", dialer.edit.getText().toString());
		// The overflow icon opens a popup menu, which ShadowPopupMenu keeps as its latest one.
		AppHarness.tap(dialer.overflowIcon);
		assertTrue("options shown", ShadowPopupMenu.getLatestPopupMenu().getMenu().size() > 0);
	}
}
