package com.lanvino.voip.ui.phone.dialer.quickstart;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.v2.call.CallJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The quick-start job: the dialer's quick menu opens the quick-start list, and call grabber calls the account's grab URI (the call screen opens). */
@RunWith(RobolectricTestRunner.class)
public class QuickStartJobTest {

	@Test
	public void quickMenuCallGrabberCallsGrabUri() throws Exception {
		MainActivity main = CallJobs.startWithAccount("");
		Controllers.get().settings.set(ESetting.FeatureGenband, true);
		Account account = Controllers.get().accounts.getPrimaryAccount();
		account.set(EAccSetting.GenbandAccEnableCallGrabber, true);
		account.set(EAccSetting.GenbandAccGrabCallSipUri, "7000");
		account.set(EAccSetting.GenbandMobileDataCallingMode, 1);
		main.setSelectedTab(ENavigation.Contacts);
		main.setSelectedTab(ENavigation.Phone);
		AppHarness.idle();

		CallJobs.dialer(main).btnVoicemail.performClick();
		AppHarness.idle();
		QuickStartPhoneScreen quickStart = (QuickStartPhoneScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = ReflectionHelpers.getField(quickStart, "mLvMain");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(QuickStartPhoneScreen.ITEM_CALL_GRABBER, ((QSItem) list.getAdapter().getItem(0)).mId);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CallJobs.settle();

		Map<Integer, ?> conversations = CallJobs.conversations();
		assertEquals(1, conversations.size());
		assertEquals("sip:7000@localhost", ReflectionHelpers.getField(conversations.values().iterator().next(), "mRemoteAddress"));
		assertEquals(1, Controllers.get().phone.getCallCount());
		assertEquals("Outgoing call", CallJobs.callScreen().getCallScreen().callState.getText().toString());
	}
}
