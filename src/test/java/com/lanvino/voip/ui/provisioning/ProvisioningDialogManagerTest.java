package com.lanvino.voip.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.MigrateUtil;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.login.LoginActivityTest;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provisioning login in the main window: a refused onboarding link shows the login dialog with the server's error; logging in
 * there as a user of the provisioning stand-in's users file provisions his account, and bob, a SOLO user with the settings
 * import enabled, is offered the import from the sibling app installed on the phone and takes its settings over; with the
 * storage refused the import still ends with its prompt. alice, whose answer names no user type, is not offered it after bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningDialogManagerTest {

	@Test
	public void refusedLinkThenLoginDialogProvisionsTheAccountAndImportsFromTheSiblingApp() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);
		AppHarness.controllers().settings.set(ESetting.FeatureProvisioningLoginOptions, true); // Sign out in the menu
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=bob&password=wrong"))));
		LoginActivityTest.awaitLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProvisDialog && dialog.isShowing());
		Drawable form = dialog.findViewById(R.id.provisioningDialogLayout).getBackground();
		assertTrue("the form covers the screen beneath", form != null && form.getOpacity() == PixelFormat.OPAQUE);
		assertEquals("Wrong user name or password", ((TextView) dialog.findViewById(R.id.provisioning_loginError)).getText().toString());
		assertEquals("Remember me|Create account", ((TextView) dialog.findViewById(R.id.provisioning_login_remember_me)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.btnCreateNewAccount_provisioningLogin)).getText());

		// bob, a SOLO user, logs in before the sibling app is on the phone: nothing to import.
		logIn(dialog, "bob", "bob-pw");
		assertEquals("bob", AppHarness.controllers().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));
		assertFalse(dialog.isShowing());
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
		// alice's answer names no user type: she is not offered the import; bob, signed in again, is.
		ContactsJobs.clickMenu(main, R.id.miSignOut);
		logIn(ShadowDialog.getLatestDialog(), "alice", "alice-pw");
		assertFalse("alice not offered the import", ShadowDialog.getLatestDialog().isShowing());
		ContactsJobs.clickMenu(main, R.id.miSignOut);
		dialog = ShadowDialog.getLatestDialog();
		logIn(dialog, "bob", "bob-pw");

		// The import dialog offers the sibling app; tapping it starts the import: a discover request to the sibling's service.
		ViewGroup offer = ShadowDialog.getLatestDialog().findViewById(R.id.data_migration_dialog_buttons_container);
		View importButton = offer.getChildAt(0), notNow = offer.getChildAt(1);
		assertEquals(EMigrateApp.BriaTablet, importButton.getTag());
		assertEquals("Not now", ((TextView) notNow).getText().toString());
		assertTrue("buttons laid out whole", importButton.getWidth() > 0 && importButton.getHeight() > 0
				&& notNow.getWidth() > ((TextView) notNow).getPaint().measureText("Not now"));
		importButton.performClick();
		Intent discover = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(new ComponentName(sibling.packageName, EMigrateApp.BriaTablet.getServicePath()), discover.getComponent());
		assertEquals("request_discover", discover.getStringExtra("request"));
		// The sibling app answers each request as its export side does: its session key, the settings asked for (a call park
		// extension this phone lacks, by type id and serialized value), an empty call log; the import then ends the session.
		String session = discover.getStringExtra("migrate_session_id");
		MigrateUtil.DiscoverResponse discovered = new MigrateUtil.DiscoverResponse();
		discovered.sessionKey = "key1";
		Bundle data = new Bundle();
		data.putParcelable("response_data", discovered);
		Intent settings = answer(discover, session, 1, data);
		assertEquals("request_get_settngs", settings.getStringExtra("request"));
		assertEquals("key1", settings.getStringExtra("migrate_session_key"));
		assertTrue(Arrays.asList(settings.getStringArrayExtra("migrate_settings")).contains(ESetting.CallParkExtension.name()));
		MigrateUtil.GetSettingsResponse parkExtension = new MigrateUtil.GetSettingsResponse();
		parkExtension.setting = ESetting.CallParkExtension.name();
		parkExtension.type = ESetting.CallParkExtension.getType().getTypeId();
		SettingValue value = ESetting.CallParkExtension.getType().getInstance();
		value.assign("700");
		parkExtension.value = value.serialize();
		data = new Bundle();
		data.putParcelableArrayList("response_data", new ArrayList<>(Arrays.asList(parkExtension)));
		Intent callLog = answer(settings, session, 2, data);
		assertEquals("request_get_calllog", callLog.getStringExtra("request"));
		data = new Bundle();
		data.putParcelableArrayList("response_data", new ArrayList<CallLogDbMigrationHelper.CallLogParcel>());
		assertEquals("request_end_session", answer(callLog, session, 3, data).getStringExtra("request"));

		// The import took the setting over; the user refuses the storage the call recordings would be moved in (as
		// Android 13 and later does), and the success prompt's OK closes the login's dialogs.
		assertEquals("700", AppHarness.controllers().settings.getStr(ESetting.CallParkExtension));
		refuseAsked(main);
		Dialog success = ShadowDialog.getLatestDialog();
		assertTrue(success.isShowing());
		assertEquals("Import complete", ((TextView) success.findViewById(R.id.data_migration_dialog_title_text_view)).getText().toString());
		View ok = ((ViewGroup) success.findViewById(R.id.data_migration_dialog_buttons_container)).getChildAt(0);
		AppHarness.tap(ok);
		AppHarness.idle();
		assertFalse(success.isShowing());
		assertFalse(dialog.isShowing());
	}

	/** The user refuses the permissions the program asks for. */
	private static void refuseAsked(Activity activity) {
		Intent asked = shadowOf(activity).getNextStartedActivity();
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] refused = new int[names.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
		AppHarness.idle();
	}

	/** Logs the user in through the login dialog (Log in laid out with its word); he is logged in. */
	private static void logIn(Dialog dialog, String user, String password) throws InterruptedException {
		LoginActivityTest.logIn(dialog.getWindow().getDecorView(), user, password);
		assertEquals(EProvisioningLoginState.LoggedIn, AppHarness.controllers().provisioning.getLoginState());
	}

	/** The sibling app's service answers the import's request through the messenger in it; returns the import's next request. */
	private static Intent answer(Intent request, String session, int what, Bundle data) throws Exception {
		data.putString("response_session_id", session);
		Message answer = Message.obtain(null, what);
		answer.setData(data);
		((Messenger) request.getParcelableExtra("migrate_messenger")).send(answer);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
