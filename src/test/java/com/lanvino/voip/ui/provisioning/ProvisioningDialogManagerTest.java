package com.lanvino.voip.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Provisioning login in the main window: a refused onboarding link shows the login dialog with the server's error; logging in there as a user of the provisioning stand-in's users file provisions his account. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningDialogManagerTest {

	@Test
	public void refusedLinkThenLoginDialogProvisionsTheAccount() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);

		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=bob&password=wrong"))));
		awaitLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProvisDialog && dialog.isShowing());
		assertEquals("Wrong user name or password", ((TextView) dialog.findViewById(R.id.provisioning_loginError)).getText().toString());

		((EditText) dialog.findViewById(R.id.provisioning_login_username)).setText("bob");
		((EditText) dialog.findViewById(R.id.provisioning_login_password)).setText("bob-pw");
		dialog.findViewById(R.id.provisioning_login_login_btn).performClick();
		awaitLogin();
		assertEquals(EProvisioningLoginState.LoggedIn, AppHarness.controllers().provisioning.getLoginState());
		assertFalse(dialog.isShowing());
		assertEquals("bob", AppHarness.controllers().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));
	}

	private static void awaitLogin() throws InterruptedException {
		AppHarness.idle();
		for (int i = 0; i < 100 && AppHarness.controllers().provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin; i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		AppHarness.idle();
	}
}
