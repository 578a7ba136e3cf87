package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The merge job with server conferencing on: Merge on the call screen of two calls joins both in
 * the conference at the conference server's URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {

	@Test
	public void mergedCallsJoinTheConferenceOnTheServer() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		Controllers.get().settings.set(ESetting.FeatureServerConferencing, true);
		Controllers.get().settings.set(ESetting.ServerConfURI, "sip:conf@localhost");
		int first = CallJobs.connectedCall(main, "5551");
		CallActivity call = CallJobs.addedCall(main, CallJobs.callScreen(), "5552");
		AppHarness.tap(call.getCallScreen().callPanel.mergeCalls);
		// Merge runs on the feature thread; settle gives it time to reach the main looper.
		CallJobs.settle();
		// Both conversations are checked, so one missing the request fails the test.
		for (Object conversation : CallJobs.conversations().values()) {
			List<String> requests = ReflectionHelpers.getField(conversation, "mRequests");
			assertTrue(requests.toString(), requests.contains("conference sip:conf@localhost"));
		}
		assertTrue(Controllers.get().phone.getCall(first).getInConference());
	}
}
