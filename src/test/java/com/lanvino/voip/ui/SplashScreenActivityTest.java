/*
 * Feeds three kinds of launch intent through fresh SplashScreenActivity instances after the
 * program has started through AppHarness. Each splash must finish and start MainActivity; the
 * forwarded intents are read from the splash and, where the main window's reaction is checked,
 * delivered to the running MainActivity through onNewIntent. The dial intent must keep its action
 * and data and gain a "splash" extra. The widget intent must open the call log screen, and the
 * account notification must select More.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.calllog.CallLogListScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.screen.MainMoreScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The splash hands a dial intent, a home-screen widget intent and the "not registered" account notification's
 * intent on to the main window, which acts on them.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void dialWidgetAndAccountNotificationIntentsAreForwardedToMainWindow() throws Exception {
		// AppHarness.start returns the last activity shown, which the cast expects to be the main
		// window.
		MainActivity main = (MainActivity) AppHarness.start();

		// Expects the tel: data and ACTION_DIAL to pass through unchanged, with a "splash" extra
		// set to true.
		Intent dial = forwardedBySplash(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")));
		assertEquals(MainActivity.class.getName(), dial.getComponent().getClassName());
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		assertTrue(dial.getBooleanExtra("splash", false));

		Intent widget = forwardedBySplash(new Intent("ACTION_WIDGET_SMP_CALL_LOG"));
		assertEquals(MainActivity.class.getName(), widget.getComponent().getClassName());
		// onNewIntent is called by reflection, as Android would for an activity that is already
		// running; the details screen must then be the call log list.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, widget));
		AppHarness.idle();
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof CallLogListScreen);

		// No account is registered: the user taps the account notification, which opens More.
		Notification account = null;
		// Picks the notification whose content intent has the action
		// NOTIFICATION_UNREGISTERED_ACCOUNT; if several match, the last one wins.
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.contentIntent != null && "NOTIFICATION_UNREGISTERED_ACCOUNT".equals(shadowOf(n.contentIntent).getSavedIntent().getAction()))
				account = n;
		// The queue is cleared first, so that the next started activity read is the one the
		// notification's PendingIntent starts, which must be the splash.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		account.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), tapped.getComponent().getClassName());
		Intent toMain = forwardedBySplash(tapped);
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, toMain));
		AppHarness.idle();
		assertEquals(ENavigation.More, main.getSelectedTab());
		assertTrue(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof MainMoreScreen);
	}

	/**
	 * Builds a new splash for the intent, retargeted to SplashScreenActivity, and lets it run; it
	 * must finish, and the intent it started first is returned.
	 */
	private static Intent forwardedBySplash(Intent launch) {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
				launch.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashScreenActivity.class)).setup().get();
		AppHarness.idle();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}
}
