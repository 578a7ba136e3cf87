package com.lanvino.voip.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.MigrateUtil;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Provisioning login in the main window: a refused onboarding link shows the login dialog with the server's error; logging in
 * there as a user of the provisioning stand-in's users file provisions his account, and bob, a SOLO user with the settings
 * import enabled, is offered the import from the sibling app installed on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningDialogManagerTest {

	@Test
	public void refusedLinkThenLoginDialogProvisionsTheAccountAndImportsFromTheSiblingApp() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);
		// The system: a sibling app is installed, with its launcher activity, in a version the import accepts.
		PackageInfo sibling = new PackageInfo();
		sibling.packageName = EMigrateApp.BriaTablet.getPackageName();
		sibling.versionCode = 196;
		sibling.applicationInfo = new ApplicationInfo();
		sibling.applicationInfo.packageName = sibling.packageName;
		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		packages.installPackage(sibling);
		ComponentName launcher = new ComponentName(sibling.packageName, sibling.packageName + ".Launcher");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, launch);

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
		assertEquals("bob", AppHarness.controllers().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));

		// The import dialog offers the sibling app; tapping it starts the import: a discover request to the sibling's service.
		View importButton = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.data_migration_dialog_buttons_container)).getChildAt(0);
		assertEquals(EMigrateApp.BriaTablet, importButton.getTag());
		importButton.performClick();
		Intent discover = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(new ComponentName(sibling.packageName, EMigrateApp.BriaTablet.getServicePath()), discover.getComponent());
		assertEquals("request_discover", discover.getStringExtra("request"));
		// The sibling answers with its session key; the import asks it for the settings with that key.
		MigrateUtil.DiscoverResponse response = new MigrateUtil.DiscoverResponse();
		response.sessionKey = "key1";
		Message answer = Message.obtain(null, 1);
		answer.getData().putString("response_session_id", discover.getStringExtra("migrate_session_id"));
		answer.getData().putParcelable("response_data", response);
		((Messenger) discover.getParcelableExtra("migrate_messenger")).send(answer);
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("request_get_settngs", settings.getStringExtra("request"));
		assertEquals("key1", settings.getStringExtra("migrate_session_key"));

		// The sibling answers no more: the import times out, and the login closes its dialogs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHarness.idle();
		assertFalse(dialog.isShowing());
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
