package com.lanvino.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.DeviceContactsProvider;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the program under Robolectric the way Android and a user would: the installer puts the
 * native library in place, the launcher starts the MAIN/LAUNCHER activity, the system creates and
 * starts BriaVoipService when the program starts or binds it, and the user accepts the dialogs and
 * grants what the program asks for. Like an Android process, the program's statics live as long as the JVM, so
 * start it once per JVM (one start per test class, with surefire reuseForks=false).
 */
public final class AppHarness {

	private static ServiceController<BriaVoipService> sService;
	private static final Map<String, Service> sServices = new HashMap<>();
	private static int sStartId;
	private static Intent sLastStarted;

	private AppHarness() {}

	/** Launches the program and follows the activities it starts; returns the activity shown last. */
	public static Activity start() throws Exception {
		if (BriaVoipService.Instance() != null)
			throw new IllegalStateException("The program already runs in this JVM (its statics outlive Robolectric's reset"
					+ " between tests): start it once per JVM, i.e. one start per test class with surefire reuseForks=false");
		startServerStandIns();
		Application app = RuntimeEnvironment.getApplication();
		// Installer: the APK's native library, which Utils.isValidInstallation looks for.
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libcpcapi2.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		// System: its contacts provider (a stand-in, the host has none) answers for the contacts authority.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		// System: binding hands out the service's own binder; the service is created when first started or bound.
		sService = Robolectric.buildService(BriaVoipService.class);
		sServices.clear();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BriaVoipService.class), sService.get().onBind(null));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent intent = launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
		Activity shown = null;
		for (int hop = 0; intent != null && hop < 5; hop++) {
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			intent = null;
			for (int step = 0; step < 10 && intent == null && !shown.isFinishing(); step++)
				intent = actAsUser(shown);
			idle();
			if (intent == null)
				intent = nextOwnActivity(shown);
		}
		return shown;
	}

	/**
	 * Servers that cannot be had (provisioning, remote debug, BroadWorks Xsi): their stand-ins under stubs/, with the
	 * users of stubs/com/lanvino/standin/users.xml, run in this process at the addresses the settings name by default.
	 */
	private static void startServerStandIns() throws Exception {
		com.lanvino.standin.StandInUsers users = new com.lanvino.standin.StandInUsers(new File("stubs/com/lanvino/standin/users.xml"));
		com.lanvino.standin.ProvisioningServerStandIn.start(defaultAddress(ESetting.ProvisioningServerUrl), users);
		com.lanvino.standin.RemoteDebugServerStandIn.start(defaultAddress(ESetting.RemoteDebugAuthUrl), defaultAddress(ESetting.RemoteDebugUrl), users);
		com.lanvino.standin.XsiServerStandIn.start(defaultAddress(ESetting.BroadWorksXsiServer), users);
	}

	private static java.net.URI defaultAddress(ESetting setting) {
		return java.net.URI.create((String) setting.getHardcodedDefaultValue());
	}

	/**
	 * Test-only: the store answers that this application was bought (the store stand-in answers
	 * unpaid otherwise). Call before {@link #start()}.
	 */
	public static void storeBought() throws Exception {
		java.lang.reflect.Field bought = Class.forName("com.lanvino.common.controller.license.StoreLicensingStandIn")
				.getDeclaredField("sBought");
		bought.setAccessible(true);
		bought.setBoolean(null, true);
	}

	/** Test-only: the store lists the in-app product as bought (the billing stand-in lists none otherwise). */
	@SuppressWarnings("unchecked")
	public static void storePurchased(String productId) throws Exception {
		java.lang.reflect.Field bought = Class.forName("com.lanvino.common.controller.billing.google.StoreBillingStandIn")
				.getDeclaredField("sPurchased");
		bought.setAccessible(true);
		((java.util.Set<String>) bought.get(null)).add(productId);
	}

	/** The user opens More and taps the item with this name. */
	public static void tapMoreItem(com.lanvino.voip.ui.MainActivity main, String name) {
		main.getScreenManager().showScreen(com.lanvino.voip.ui.base.EScreenContainer.DetailsScreen, com.lanvino.voip.ui.base.EScreen.MainMoreScreen);
		idle();
		android.widget.ListView more = main.getScreenManager().getScreen(com.lanvino.voip.ui.base.EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(com.lanvino.voip.R.id.settings_screen_list);
		int position = 0;
		while (!name.equals(((android.widget.TextView) more.getAdapter().getView(position, null, more)
				.findViewById(com.lanvino.voip.R.id.settings_list_item_name)).getText().toString()))
			position++;
		more.performItemClick(null, position, position);
		idle();
	}

	/** The view as the program laid it out, asserted to have a size (and an image, for an image view), as the user sees it. */
	public static <V extends View> V laidOut(V view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0 || view instanceof ImageView && ((ImageView) view).getDrawable() == null)
			throw new AssertionError("not laid out with a size" + (view instanceof ImageView ? " and an image: " : ": ") + view);
		return view;
	}

	/** The user taps the control, which must be laid out with a size (and an image, for an image view). */
	public static void tap(View control) {
		laidOut(control).performClick();
	}

	public static BriaVoipService service() {
		return BriaVoipService.Instance();
	}

	public static Controllers controllers() {
		return Controllers.get();
	}

	/**
	 * Runs the main looper's tasks due in the next 5 s one by one; after each, the program's own
	 * services it started get onCreate (once) and onStartCommand, as Android does. Robolectric
	 * records a bindService intent as a started one too; a bind with the very intent just started
	 * (as the Splash does) is not delivered twice.
	 */
	public static void idle() {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + 5000;
		while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
			looper.runOneTask();
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				if (intent == sLastStarted)
					continue;
				sLastStarted = intent;
				String name = intent.getComponent().getClassName();
				Service service = sServices.get(name);
				if (service == null) {
					try {
						service = name.equals(BriaVoipService.class.getName()) ? sService.get()
								: Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).get();
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					sServices.put(name, service);
					service.onCreate();
				}
				service.onStartCommand(intent, 0, ++sStartId);
			}
		}
	}

	/** One user step: grants what a system screen (permissions, settings) asks, or accepts the dialog shown; returns an own activity started. */
	private static Intent actAsUser(Activity activity) {
		idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			if (started.getComponent() != null)
				return started;
			Intent result = null;
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
				String[] asked = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				shadowOf(app).grantPermissions(asked);
				int[] granted = new int[asked.length];
				Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
			}
			if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction()))
				ShadowSettings.setCanDrawOverlays(true);
			if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction()))
				shadowOf((PowerManager) app.getSystemService(Application.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
			shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
			return null;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			Button accept = dialog instanceof android.support.v7.app.AlertDialog
					? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
					: dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
			if (accept != null)
				accept.performClick();
		}
		return null;
	}

	private static Intent nextOwnActivity(Activity activity) {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null)
				return intent;
		return null;
	}
}
