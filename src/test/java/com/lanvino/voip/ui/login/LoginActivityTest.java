package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Provisioning login: Sign out opens the login pages; a refused login shows an error, an accepted one (a user of the provisioning stand-in's users file) provisions his account and opens the main window. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void signOutThenLoginAtProvisioningServer() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureX, true);
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioningLoginOptions, true);

		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.miSignOut));
		AppHarness.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		ReflectionHelpers.callInstanceMethod(main, "performPause"); // Android ends the finished window
		ReflectionHelpers.callInstanceMethod(main, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "finish"));
		ReflectionHelpers.callInstanceMethod(main, "performDestroy");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertFalse("no lone '/'", login.findViewById(R.id.htmlText1_tv3_provisioningLogin).isShown());
		logIn(login.getWindow().getDecorView(), "alice", "wrong");
		TextView error = login.findViewById(R.id.provisioning_login_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(EProvisioningLoginState.LoggedOut, AppHarness.controllers().provisioning.getLoginState());

		logIn(login.getWindow().getDecorView(), "alice", "alice-pw");
		assertEquals(EProvisioningLoginState.LoggedIn, AppHarness.controllers().provisioning.getLoginState());
		assertEquals("alice", AppHarness.controllers().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));
		Intent shown = shadowOf(login).getNextStartedActivity();
		assertNotNull(shown);
		assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
		signOutAgainShowsTheLoginPage(login, shown);
	}

	/** After a login, Sign out opens the login page again, not the page the last login ended on. */
	private static void signOutAgainShowsTheLoginPage(LoginActivity first, Intent mainWindow) {
		end(first);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainWindow).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.miSignOut));
		AppHarness.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		end(main);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		View user = login.findViewById(R.id.provisioning_login_username);
		assertTrue("the login page", user != null && user.isShown());
	}

	/** Android ends a finished window. */
	private static void end(Activity activity) {
		ReflectionHelpers.callInstanceMethod(activity, "performPause");
		ReflectionHelpers.callInstanceMethod(activity, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "finish"));
		ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
	}

	/** Types the user's name and password in the provisioning login form (page or dialog), taps Log in, laid out with its word, and waits for the answer. */
	public static void logIn(View form, String user, String password) throws InterruptedException {
		((EditText) form.findViewById(R.id.provisioning_login_username)).setText(user);
		((EditText) form.findViewById(R.id.provisioning_login_password)).setText(password);
		TextView button = form.findViewById(R.id.provisioning_login_login_btn);
		assertEquals("Log in", button.getText().toString());
		AppHarness.tap(button);
		awaitLogin();
	}

	/** Waits while the provisioning login is under way. */
	public static void awaitLogin() throws InterruptedException {
		AppHarness.idle();
		for (int i = 0; i < 100 && AppHarness.controllers().provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin; i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		AppHarness.idle();
	}
}
