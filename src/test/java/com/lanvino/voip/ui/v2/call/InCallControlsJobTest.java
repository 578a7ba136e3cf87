package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The in-call controls job: hold (the held call hears the music on hold copied from the assets)
 * and resume, mute, each showing its state, DTMF (the keypad stays open), call recording (its bar
 * shows) and the call statistics (the codec the far end chose from the phone's offer, and the
 * packets) from the call screen of a connected call.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsJobTest {

	@Test
	public void holdResumeMuteDtmfAndRecordingReachTheCall() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		Controllers.get().settings.set(ESetting.FeatureCallRecording, true);
		Controllers.get().settings.set(ESetting.CallRecordingEnabled, true);
		Controllers.get().settings.set(ESetting.PlayMusicOnHold, true);
		CallJobs.settle(); // the SIP stack restarts for the music on hold
		DialerScreenWrapper dialer = CallJobs.dialer(main);
		dialer.btn7.performClick();
		dialer.btn7.performClick();
		dialer.btnDial.performClick();
		CallJobs.settle();
		int handle = CallJobs.conversations().keySet().iterator().next();
		CallActivity call = CallJobs.callScreen();
		SdkStandIn.remoteAnswer(handle);
		CallJobs.settle();

		ImageButton hold = call.getCallScreen().callPanel.hold;
		Drawable off = hold.getDrawable().getCurrent();
		AppHarness.tap(hold);
		CallJobs.settle();
		assertTrue(call.getActiveCall().getOnHold());
		assertNotSame("hold shows its on state", off, hold.getDrawable().getCurrent());
		// The music on hold the engine plays, and the ring and interruption sounds, were copied from the assets at start.
		List<String> requests = ReflectionHelpers.getField(CallJobs.conversations().get(handle), "mRequests");
		assertTrue(requests.toString(), requests.contains("playSound file:" + Utils.getMoHFilePath(false)));
		for (String sound : new String[] { Utils.getMoHFilePath(false), Utils.getMoHFilePath(true), Utils.getRingFilePath() })
			assertTrue(sound, new File(sound).length() > 0);
		AppHarness.tap(hold);
		CallJobs.settle();
		assertFalse(call.getActiveCall().getOnHold());
		assertSame(off, hold.getDrawable().getCurrent());
		// The offer lists the enabled codecs, highest priority (top of the codec screen) first.
		String statistics = CallJobs.statistics(call);
		assertTrue(statistics, statistics.contains("G711a @8kHz") && !statistics.contains("Packets:\t0\n"));

		ImageButton mute = call.getCallScreen().callPanel.mute;
		off = mute.getDrawable().getCurrent();
		AppHarness.tap(mute);
		CallJobs.settle();
		assertTrue(Controllers.get().phone.isMicrophoneMuted());
		assertNotSame("mute shows its on state", off, mute.getDrawable().getCurrent());
		AppHarness.tap(mute);
		assertFalse(Controllers.get().phone.isMicrophoneMuted());

		AppHarness.tap(call.getCallScreen().callPanel.dtmf);
		assertEquals(View.VISIBLE, call.getCallScreen().dtmfPanel.container.getVisibility());
		call.getCallScreen().dtmfPanel.b5.performClick();
		call.getCallScreen().dtmfPanel.hash.performClick();
		CallJobs.settle();
		assertEquals(View.VISIBLE, call.getCallScreen().dtmfPanel.container.getVisibility());
		assertTrue(requests.toString(), requests.contains("dtmf 5") && requests.contains("dtmf 11"));

		assertEquals(View.GONE, call.getCallScreen().infoBars.recordingContainer.getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(call.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		call.onMenuItemClick(CallJobs.menuItem(call, R.id.miTurnOnRecording));
		CallJobs.settle();
		assertEquals(View.VISIBLE, call.getCallScreen().infoBars.recordingContainer.getVisibility());
	}
}
