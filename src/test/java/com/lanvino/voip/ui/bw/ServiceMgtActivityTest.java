/*
 * Drives the BroadWorks self-service screen as a user would, from purchase to per-service dialogs.
 * It buys the BroadWorks item, starts with an account and turns both BroadWorks settings on. It
 * then opens ServiceMgtActivity from the main screen's More menu, sees it refused, and signs in
 * through the account dialog. It turns Do not disturb on, leaves the screen and opens it again to
 * check the choice survived. The helpers all read ShadowDialog's latest dialog, so each dialog
 * must be opened right before the helper that reads it, and closed before the next one opens.
 */
package com.lanvino.voip.ui.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.call.CallJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * BroadWorks self-service (bought in the store), at the BroadWorks Xsi server's stand-in: with the SIP credentials of
 * the account the server refuses the user; with the BroadWorks sign-in of a user of the stand-ins' users file entered
 * for the account, Do not disturb turned on is kept, so it is on when he opens the screen again; Call forward no answer
 * shows the number of rings the server reports, and the dialogs' check box and radio button show their words.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMgtActivityTest {

	@Test
	public void doNotDisturbStaysOnAtTheServer() throws Exception {
		// The purchase is recorded before the program starts, so it starts already owning the
		// BroadWorks item.
		AppHarness.storePurchased(EBillingItem.BroadWorksFeature.getProductId());
		MainActivity main = CallJobs.startWithAccount("");
		AppHarness.controllers().settings.set(ESetting.FeatureBroadWorks, true);
		AppHarness.controllers().settings.set(ESetting.BroadWorksEnabled, true);

		ServiceMgtActivity services = openBroadWorks(main);
		// The toast uses a custom view, so its words are read from that view's tvCustomToastText
		// rather than from the toast's plain text.
		assertEquals(main.getString(R.string.tBroadWorksServerIsBroken),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		// While the server refuses the sign-in, the block of network settings stays hidden.
		assertEquals(View.GONE, services.findViewById(R.id.ll_net_bw_settings).getVisibility());
		services.findViewById(R.id.ll_account).performClick();
		AlertDialog account = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the list's first row brings up the sign-in form, whose fields are then gathered
		// from the same dialog's decor view.
		account.getListView().performItemClick(null, 0, 0);
		// editTexts walks the views depth-first in layout order, so index 0 is the user-name field
		// and index 1 the password field of that form.
		List<EditText> fields = editTexts(account.getWindow().getDecorView(), new ArrayList<EditText>());
		fields.get(0).setText("alice");
		fields.get(1).setText("alice-pw");
		account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the saved sign-in take effect, after which the screen finishes itself and
		// asks for a new ServiceMgtActivity.
		AppHarness.idle();
		assertTrue(services.isFinishing());
		// Robolectric only records the restart, so the test builds the next activity from the
		// recorded intent.
		services = Robolectric.buildActivity(ServiceMgtActivity.class, shadowOf(services).getNextStartedActivity()).setup().get();

		assertEquals(View.VISIBLE, services.findViewById(R.id.ll_net_bw_settings).getVisibility());
		// The check-box state is compared by the drawable resource each ImageView was created
		// from.
		assertEquals(R.drawable.check_box_unselected, shown(services, R.id.iv_do_not_disturb));
		services.findViewById(R.id.iv_do_not_disturb).performClick();
		assertEquals(R.drawable.check_box_selected, shown(services, R.id.iv_do_not_disturb));
		services.onBackPressed();
		// Backing out finishes the screen, so the Do not disturb state seen on reopening has to
		// come back from the server.
		assertTrue(services.isFinishing());

		services = openBroadWorks(main);
		assertEquals(R.drawable.check_box_selected, shown(services, R.id.iv_do_not_disturb));
		assertEquals(R.drawable.check_box_unselected, shown(services, R.id.iv_call_forward_always));

		services.findViewById(R.id.rl_call_forward_no_answer).performClick();
		AppHarness.idle();
		Spinner rings = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner);
		// The spinner's selection is the ring count the server reports for Call forward no answer;
		// the spinner holds strings, so "2" is compared as text.
		assertEquals("2", rings.getSelectedItem());
		AppHarness.laidOut(rings);
		// The Call forward dialog is cancelled first, so that tapInDialog's ShadowDialog lookup
		// finds the next row's dialog and not this one.
		close();
		tapInDialog(services, R.id.rl_do_not_disturb, R.id.ring_splash_check, R.string.t_ring_splash);
		tapInDialog(services, R.id.rl_simultaneous_ring, R.id.do_not_ring_if_i_am_already_on_call_radio, R.string.t_do_not_ring_if_on_a_call);
	}

	/** Opens the row's dialog, where the user reads the control's word, taps it and cancels. */
	private static void tapInDialog(ServiceMgtActivity services, int row, int id, int word) {
		services.findViewById(row).performClick();
		AppHarness.idle();
		CompoundButton control = (CompoundButton) ShadowDialog.getLatestDialog().findViewById(id);
		assertEquals(services.getString(word), control.getText().toString());
		AppHarness.tap(control);
		// The tap must check the CompoundButton; a click that misses the control leaves it
		// unchecked and fails here.
		assertTrue(control.isChecked());
		close();
	}

	private static void close() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
	}

	private static ServiceMgtActivity openBroadWorks(MainActivity main) {
		// The More item is found by its shown label, so the label string from resources must match
		// what the menu displays.
		AppHarness.tapMoreItem(main, main.getString(R.string.tBroadWorks));
		Intent started = shadowOf(main).getNextStartedActivity();
		// The intent must name ServiceMgtActivity; setup then runs it through create, start and
		// resume so its views are ready to read.
		assertEquals(ServiceMgtActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ServiceMgtActivity.class, started).setup().get();
	}

	private static int shown(ServiceMgtActivity services, int id) {
		return shadowOf(((ImageView) services.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static List<EditText> editTexts(View view, List<EditText> out) {
		// Each EditText found is appended to the same out list, which is also returned, so the
		// caller passes in a fresh list.
		if (view instanceof EditText)
			out.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				editTexts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
