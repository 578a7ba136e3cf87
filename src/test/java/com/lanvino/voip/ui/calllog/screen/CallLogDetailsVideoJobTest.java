/*
 * Checks that the call-log details video action places a call that offers video. The account is
 * created with its VideoEnabled setting on, and the global VideoEnabled setting is turned on as
 * well. A remotely ended call from bob gives one log row, and the shared details helpers press the
 * VIDEOCALL action and its video number. The test then scans every conversation that CallJobs
 * reports for a video offer.
 */
package com.lanvino.voip.ui.calllog.screen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/** The call-log details job with video on: the entry's video button, through the choice dialog, places a video call. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailsVideoJobTest {

	@Test
	public void videoButtonPlacesVideoCall() throws Exception {
		MainActivity main = ContactsJobs.startWithAccounts(EAccSetting.VideoEnabled, "alice");
		// Video is enabled both on the account and in the global settings before the call is
		// placed.
		Controllers.get().settings.set(ESetting.VideoEnabled, true);
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false), 487);
		AppHarness.idle();
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, new Intent("NOTIFICATION_VOIP_MISSED_CALL")));
		AppHarness.idle();

		CallLogDetailsJobTest.callThrough(CallLogDetailsJobTest.openDetails(main, 1), "VIDEOCALL", R.id.call_log_action_video_number);
		boolean videoOffered = false;
		for (Object conversation : CallJobs.conversations().values()) {
			Map<Integer, Boolean> media = ReflectionHelpers.getField(conversation, "mMediaEnabled");
			// The assert's message reads a true value at key 2 of any conversation's mMediaEnabled
			// map as the call offering video; one such conversation is enough.
			videoOffered |= Boolean.TRUE.equals(media.get(2));
		}
		assertTrue("the call offers video", videoOffered);
	}
}
