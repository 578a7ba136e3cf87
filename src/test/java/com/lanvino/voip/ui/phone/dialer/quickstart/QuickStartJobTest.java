/*
 * Drives the quick-start list that opens from the dialer. It enables the call grabber on the
 * primary account and opens the list, then clicks its first item and checks the resulting call to
 * the grab URI. Next it reports cell service, enables the pull and grab-call settings and answers
 * the call. It pushes the call to cell and opens the list again, then checks that the first item,
 * now push to VoIP, creates no conversation. The whole test shares the single account object and
 * the conversation map read through CallJobs.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The quick-start job: the dialer's quick menu opens the quick-start list, and call grabber calls the account's grab URI
 * (the call screen opens); after that call was pushed to cell and the cell call has ended, push to VoIP (which needs a
 * cell call to grab) places no call.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStartJobTest {

	@Test
	public void quickMenuCallGrabberCallsGrabUri() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		// The feature flag and the account settings below set up the call grabber, with 7000 as
		// its grab URI, which is dialled later as sip:7000@localhost.
		Controllers.get().settings.set(ESetting.FeatureGenband, true);
		Account account = Controllers.get().accounts.getPrimaryAccount();
		account.set(EAccSetting.GenbandAccEnableCallGrabber, true);
		account.set(EAccSetting.GenbandAccGrabCallSipUri, "7000");
		account.set(EAccSetting.GenbandMobileDataCallingMode, 1);
		// Leaves the Phone tab and comes back to it, so the dialer is shown again with the new
		// settings.
		main.setSelectedTab(ENavigation.Contacts);
		main.setSelectedTab(ENavigation.Phone);
		AppHarness.idle();

		// On this dialer, btnVoicemail opens the QuickStartPhoneScreen in the details container;
		// no call is placed.
		CallJobs.dialer(main).btnVoicemail.performClick();
		AppHarness.idle();
		QuickStartPhoneScreen quickStart = (QuickStartPhoneScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// mLvMain is the screen's private list, read by reflection.
		ListView list = ReflectionHelpers.getField(quickStart, "mLvMain");
		// With these settings the list has two items, and the call grabber is at position 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(QuickStartPhoneScreen.ITEM_CALL_GRABBER, ((QSItem) list.getAdapter().getItem(0)).mId);
		// getView builds the row for position 0, and performItemClick runs the list's click
		// listener on that row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CallJobs.settle();

		Map<Integer, ?> conversations = CallJobs.conversations();
		assertEquals(1, conversations.size());
		assertEquals("sip:7000@localhost", ReflectionHelpers.getField(conversations.values().iterator().next(), "mRemoteAddress"));
		assertEquals(1, Controllers.get().phone.getCallCount());
		CallActivity call = CallJobs.callScreen();
		assertEquals("Outgoing call", call.getCallScreen().callState.getText().toString());

		// The telephony shadow reports cell service, and the pull-call, grab-call and hand-off
		// settings are set before the call is answered and pushed.
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setServiceState(inService);
		Controllers.get().settings.set(ESetting.FeaturePullCall, true);
		Controllers.get().settings.set(ESetting.GrabCallRequireNativeCall, true);
		account.set(EAccSetting.PullCallEnabled, true);
		account.set(EAccSetting.HandOffNumber, "5550100");
		account.set(EAccSetting.GenbandAccGrabCallEnabled, true);
		// The remote side answers the grab call, so it is connected before Push to cell is chosen
		// from the call screen's menu.
		SdkStandIn.remoteAnswer(conversations.keySet().iterator().next());
		CallJobs.settle();
		call.onMenuItemClick(CallJobs.menuItem(call, R.id.miPushToCell));
		CallJobs.settle();
		// Pushing to cell ends the VoIP conversation.
		assertTrue("pushed to cell", CallJobs.conversations().isEmpty());
		main.setSelectedTab(ENavigation.Contacts);
		main.setSelectedTab(ENavigation.Phone);
		AppHarness.idle();
		// Opens the quick-start list again, so its items are read after the push.
		CallJobs.dialer(main).btnVoicemail.performClick();
		AppHarness.idle();
		quickStart = (QuickStartPhoneScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		list = ReflectionHelpers.getField(quickStart, "mLvMain");
		// After the push, push to VoIP is the first item, in the place the call grabber had.
		assertEquals(QuickStartPhoneScreen.ITEM_PUSH_TO_VOIP, ((QSItem) list.getAdapter().getItem(0)).mId);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CallJobs.settle();
		// GrabCallRequireNativeCall is on and the cell call has ended, so clicking push to VoIP
		// creates no conversation.
		assertTrue("no grab call without a cell call", CallJobs.conversations().isEmpty());
	}
}
