package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The call intent jobs: a tel: ACTION_CALL through the launcher activity, the service's call-intercept action and the
 * missed-call notification's call-back button place calls; "No" in the intercept prompt lets that dial through; an
 * emergency number is left to the native dialer, which no component of ours takes while the alias is disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class CallIntentJobTest {

	@Test
	public void callIntentsPlaceCalls() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		Application app = RuntimeEnvironment.getApplication();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5552"))).setup().get();
		AppHarness.idle();
		Intent forwarded = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, forwarded));
		CallJobs.settle();
		assertEquals(List.of("sip:5552@localhost"), remoteAddresses());
		Controllers.get().phone.hangupAll();
		CallJobs.settle();

		AppHarness.service().onStartCommand(new Intent("com.lanvino.voip.action.CALL_INTERCEPT").putExtra("number", "5553"), 0, 99);
		CallJobs.settle();
		assertEquals(List.of("sip:5553@localhost"), remoteAddresses());
		Controllers.get().phone.hangupAll();
		CallJobs.settle();

		// A missed call from gina: the notification's call button places the call back.
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:gina@localhost", "Gina", false), 487);
		CallJobs.settle();
		Notification missed = null;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.actions != null)
				missed = n;
		shadowOf(app).clearNextStartedActivities();
		missed.actions[0].actionIntent.send();
		Intent callBack = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), callBack.getComponent().getClassName());
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, callBack));
		CallJobs.settle();
		assertEquals(List.of("sip:gina@localhost"), remoteAddresses());
		Controllers.get().phone.hangupAll();
		CallJobs.settle();

		// Call intercept "Ask": the native dial of 5554 is held and the user asked; "No" lets that dial through once.
		Controllers.get().settings.set(ESetting.CallIntercept, EInterceptType.Ask);
		shadowOf(app).clearNextStartedActivities();
		assertNull(nativeDial("5554"));
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(CallSelectActivity.class.getName(), ask.getComponent().getClassName());
		CallSelectActivity select = Robolectric.buildActivity(CallSelectActivity.class, ask).setup().get();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent again = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, again.getAction());
		assertEquals("tel:5554", again.getDataString());
		assertEquals("5554", nativeDial("5554"));
		assertNull("asked again on the next dial", nativeDial("5554"));
		assertEquals(List.of(), remoteAddresses());

		// Emergency number with filtering on: the alias hands 112 to the native dialer and, while it is disabled,
		// no component of ours takes CALL/CALL_PRIVILEGED tel:; DIAL tel: and CALL sip: still reach the splash.
		Controllers.get().settings.set(ESetting.EmergencyNumbersFiltering, true);
		Intent emergency = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse("tel:112"));
		assertEquals(List.of("com.lanvino.voip.ui.MainActAlias"), ours(emergency));
		assertEquals(List.of("com.lanvino.voip.ui.MainActAlias"), ours(new Intent(Intent.ACTION_CALL, Uri.parse("tel:112"))));
		shadowOf(app).clearNextStartedActivities();
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, emergency));
		AppHarness.idle();
		Intent nativeCall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, nativeCall.getAction());
		assertEquals("tel:112", nativeCall.getDataString());
		assertEquals(List.of(), ours(nativeCall));
		assertEquals(List.of(), ours(new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse("tel:112"))));
		assertEquals(List.of(SplashScreenActivity.class.getName()), ours(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))));
		assertEquals(List.of(SplashScreenActivity.class.getName()), ours(new Intent(Intent.ACTION_CALL, Uri.parse("sip:bob@localhost"))));
		assertEquals(List.of(), remoteAddresses());
	}

	private static List<String> remoteAddresses() {
		List<String> addresses = new ArrayList<>();
		for (Object c : CallJobs.conversations().values())
			addresses.add(ReflectionHelpers.getField(c, "mRemoteAddress"));
		return addresses;
	}

	/** Android's NEW_OUTGOING_CALL for a number dialled natively; returns the number the dial goes on with (null: cancelled). */
	private static String nativeDial(String number) {
		final String[] result = new String[1];
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		AppHarness.idle();
		return result[0];
	}

	/** Our components the package manager resolves the intent to. */
	private static List<String> ours(Intent intent) {
		List<String> names = new ArrayList<>();
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			names.add(r.activityInfo.name);
		return names;
	}
}
