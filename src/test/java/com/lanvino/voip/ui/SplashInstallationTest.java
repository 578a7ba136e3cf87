/*
 * Starts the splash without the native library file, so the installation check fails. The system's
 * part is played by hand: the splash's binding gets the service's binder, and the service is
 * created and started once its start request appears. The test then expects an invalid
 * installation, destroyed controllers, a dialog that cannot be cancelled, and no activity started.
 * Finally it sends a shutdown broadcast and hands the forwarded intent to the service, which must
 * take it without throwing.
 */
package com.lanvino.voip.ui;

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
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The installation check: without the native library the program does not start, it only offers to exit. */
@RunWith(RobolectricTestRunner.class)
public class SplashInstallationTest {

	@Test
	public void withoutNativeLibraryOnlyANonCancelableErrorIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<BriaVoipService> service = Robolectric.buildService(BriaVoipService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.get().onBind(null));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenActivity.class);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		Intent started = null;
		// Loops one task at a time until the splash's start request appears; the intent caught is
		// checked below to name BriaVoipService.
		while (started == null) { // the system creates the service the splash starts before delivering its binding
			shadowOf(Looper.getMainLooper()).runOneTask();
			started = shadowOf(app).getNextStartedService();
		}
		service.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertTrue(started.getComponent().getClassName().equals(BriaVoipService.class.getName()));
		// With the installation invalid, the controllers are expected to be destroyed and the
		// splash must stop at the error dialog without starting another activity.
		assertFalse(BriaVoipService.Instance().isValidInstallation());
		assertTrue(Controllers.isDestroyed());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The phone is switched off: the receiver the service registered hands the shutdown to it, which takes it without a crash.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// Idling runs the registered receiver; earlier start intents may still be queued, so they
		// are skipped until the ACTION_SHUTDOWN one is found.
		shadowOf(Looper.getMainLooper()).idle();
		Intent shutdown = shadowOf(app).getNextStartedService();
		while (!Intent.ACTION_SHUTDOWN.equals(shutdown.getAction()))
			shutdown = shadowOf(app).getNextStartedService();
		// Delivered by hand with start id 2; the test passes as long as this call does not throw.
		BriaVoipService.Instance().onStartCommand(shutdown, 0, 2);
	}
}
