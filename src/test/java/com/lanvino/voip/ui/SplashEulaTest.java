/*
 * Starts the splash with the native library in place but without AppHarness, so that no dialog is
 * accepted automatically and the EULA can be declined. The test plays the system's part by hand:
 * it binds to the service's own binder, waits for the splash's start request, creates and starts
 * the service, then advances the looper. After the decline and the splash's destroy, the service
 * must be stopping itself and no other activity may have been started.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The EULA on first start: declining it closes the splash and stops the service; the main window never opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashEulaTest {

	@Test
	public void decliningTheEulaStopsTheProgram() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The library file lets the installation check pass, so the splash goes on to the EULA.
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libcpcapi2.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		ServiceController<BriaVoipService> service = Robolectric.buildService(BriaVoipService.class);
		// Binding hands out the service's own binder, just as AppHarness sets it up.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.get().onBind(null));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenActivity.class);
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
		Intent started = null;
		// Runs looper tasks one at a time until the splash's start request appears; the service is
		// then created and started once, with start id 1.
		while (started == null) { // the system creates the service the splash starts before delivering its binding
			shadowOf(Looper.getMainLooper()).runOneTask();
			started = shadowOf(app).getNextStartedService();
		}
		service.create().startCommand(0, 1);
		// Two seconds of looper time let the splash show the EULA.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		// It cannot be cancelled, so only a button dismisses it; the negative button declines.
		assertFalse(shadowOf(eula).isCancelable());
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.get().isFinishing());
		assertFalse(Controllers.get().settings.getBool(ESetting.EulaAccepted));
		// The lifecycle is run through to destroy before the service is checked; a null next
		// started activity shows the main window was never asked for.
		splash.pause().stop().destroy();

		assertEquals(BriaVoipService.EServiceState.GETTING_KILLED, service.get().getServiceState());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
