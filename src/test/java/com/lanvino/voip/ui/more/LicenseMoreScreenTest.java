/*
 * Drives the licence screen under Robolectric, from setup to result. It reports a connected Wi-Fi
 * network and a device id, then starts the app through AppHarness and opens LicenseMoreScreen in
 * the details container for the base licence. It then types a key, submits it and polls until a
 * non-progress dialog shows text. The texts helper walks that dialog's view tree and gathers its
 * visible text, so the final assertion can look for the invalid-key description anywhere in it.
 */
package com.lanvino.voip.ui.more;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The licence screen: an entered key goes to the licence server, which refuses it as not accepted; the dialog shows that. */
@RunWith(RobolectricTestRunner.class)
public class LicenseMoreScreenTest {

	@Test
	public void enteredKeyIsRefusedAndShown() throws Exception {
		// An active, connected Wi-Fi NetworkInfo is installed on the ConnectivityManager shadow,
		// so the app sees a network when the key is submitted.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The phone has a device id (the key check sends its hash; without one the check is refused before the key).
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		MainActivity main = (MainActivity) AppHarness.start();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eBaseLicense));
		// Runs the pending UI work so the requested screen is in place before it is read back.
		AppHarness.idle();
		BaseScreen screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + screen, screen instanceof LicenseMoreScreen);

		((EditText) screen.getScreenLayout().findViewById(R.id.etLicenseKey_LicScr)).setText("ABCD-1234-EFGH");
		// The key is set directly on the field and the submit button clicked, so no typing or
		// focus is involved.
		screen.getScreenLayout().findViewById(R.id.btnSubmit_LicScr).performClick();
		String shown = "";
		// Polls at most 100 times with a 50 ms sleep each, about 5 seconds in all, and stops as
		// soon as a dialog yields text; real time has to pass for the answer to come back.
		for (int wait = 0; wait < 100 && shown.isEmpty(); wait++) {
			Thread.sleep(50);
			AppHarness.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A ProgressDialog is skipped so a spinner doesn't end the wait; a dialog that is
			// closed or missing leaves shown empty and the loop goes on.
			shown = dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
					? texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString() : "";
		}
		// If the wait runs out, shown is empty and the assertion fails with that empty text as its
		// message.
		assertTrue(shown, shown.contains(ELicenseVerificationError.eInvalidKey.getDescription()));
	}

	/**
	 * Depth-first walk: a visible TextView adds its text and a newline, and a ViewGroup is
	 * searched through each child in order; isShown leaves out views hidden themselves or by an
	 * ancestor.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown())
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
