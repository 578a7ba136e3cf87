package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The call intent jobs: a tel: ACTION_CALL through the launcher activity, and the service's call-intercept action, place calls. */
@RunWith(RobolectricTestRunner.class)
public class CallIntentJobTest {

	@Test
	public void callIntentsPlaceCalls() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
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
	}

	private static List<String> remoteAddresses() {
		List<String> addresses = new ArrayList<>();
		for (Object c : CallJobs.conversations().values())
			addresses.add(ReflectionHelpers.getField(c, "mRemoteAddress"));
		return addresses;
	}
}
