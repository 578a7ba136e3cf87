package com.lanvino.voip.ui.settings.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Support service: More → Support service shows the remote debug state; Connect signs in at the help desk server (its
 * stand-in): refused before the user signed in, connected to the help desk console with the remote debug sign-in that
 * the provisioning login of a user of the stand-ins' users file hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class HdaScreenTest {

	@Test
	public void supportServiceConnectsToTheHelpDesk() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureRemoteDebug, true);
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);
		TextView status = openSupportService(main);
		assertEquals(main.getString(R.string.tRemoteDebugDisconnected), status.getText().toString());

		connect(main, status, R.string.tRemoteDebugUnauthorized);

		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=bob&password=bob-pw"))));
		for (int i = 0; i < 100 && AppHarness.controllers().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn; i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		connect(main, openSupportService(main), R.string.tRemoteDebugIsConnected);
	}

	private static TextView openSupportService(MainActivity main) {
		AppHarness.tapMoreItem(main, main.getString(R.string.tSupportService));
		BaseScreen screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + screen, screen instanceof HdaScreen);
		return screen.getScreenLayout().findViewById(R.id.hda_screen_status);
	}

	/** Connect: "Connecting" until the help desk's answer shows. */
	private static void connect(MainActivity main, TextView status, int answer) throws InterruptedException {
		((View) status.getParent()).findViewById(R.id.hda_screen_connect).performClick();
		assertEquals(main.getString(R.string.tConnecting), status.getText().toString());
		for (int i = 0; i < 200 && main.getString(R.string.tConnecting).equals(status.getText().toString()); i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		assertEquals(main.getString(answer), status.getText().toString());
	}
}
