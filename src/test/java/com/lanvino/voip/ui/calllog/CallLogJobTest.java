/*
 * Follows the call log from written entries to filters, call-back, deletes and the BroadWorks
 * source. A remotely ended incoming call writes a missed entry, and the missed-call notification
 * intent opens CallLogListScreen. The entry's context menu then calls bob back, and the test waits
 * for the phone controller to hold the call. Filters, a single delete and delete all are checked
 * by the list adapter's count. Last, the BroadWorks settings decide whether the server's log or
 * the local log fills the same ListView. Each step is followed by AppHarness.idle, so posted work
 * reaches the main looper before the list is read.
 */
package com.lanvino.voip.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The call log job: ended calls are written and listed; missed/all filter; call back, delete and delete all; the BroadWorks enterprise call log setting switches the listed log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobTest {

	@Test
	public void callLogListsFiltersCallsBackAndDeletes() throws Exception {
		AppHarness.storePurchased(EBillingItem.BroadWorksFeature.getProductId());
		MainActivity main = CallJobs.startWithAccount("");

		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false), 487);
		AppHarness.idle();

		// onNewIntent is protected on Activity, so it is called reflectively with the action
		// string the missed-call notification carries.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, new Intent("NOTIFICATION_VOIP_MISSED_CALL")));
		AppHarness.idle();
		BaseScreen shown = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + shown, shown instanceof CallLogListScreen);
		CallLogListScreen screen = (CallLogListScreen) shown;
		ListView list = (ListView) screen.getScreenLayout().findViewById(R.id.call_log_list);
		// One row: the missed call from bob.
		assertEquals(1, list.getAdapter().getCount());

		// Call back from the entry's menu: the call reaches the phone controller for bob.
		contextItem(screen, list, 0, "MENU_ITEM_CALL");
		AppHarness.idle();
		// The loop polls up to 200 times, 10 ms apart (about two seconds), idling each round so
		// the placed call shows up; it stops as soon as the count is non-zero.
		for (int i = 0; i < 200 && Controllers.get().phone.getCallCount() == 0; i++) { // the call manager's feature thread places it
			Thread.sleep(10);
			AppHarness.idle();
		}
		assertEquals(1, Controllers.get().phone.getCallCount());
		CallData call = Controllers.get().phone.getCallListCopy().get(0);
		assertTrue(call.getRemoteUri(), call.getRemoteUri().contains("bob"));
		// The remote side ends the call-back by its call id, which writes the second log entry.
		SdkStandIn.remoteHangup(call.getCallId(), 200);
		AppHarness.idle();
		main.getScreenManager().showTab(ENavigation.CallLog);
		AppHarness.idle();
		// The screen and its list are read again after the tab is shown, so later asserts use the
		// views now displayed.
		screen = (CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		list = (ListView) screen.getScreenLayout().findViewById(R.id.call_log_list);

		screen.getScreenLayout().findViewById(R.id.call_log_filter_all).performClick();
		AppHarness.idle();
		// Under All, the count is 2: the missed call plus the outgoing call-back.
		assertEquals(2, list.getAdapter().getCount());
		screen.getScreenLayout().findViewById(R.id.call_log_filter_missed).performClick();
		AppHarness.idle();
		// Under Missed, the count is 1, because only bob's unanswered call is missed.
		assertEquals(1, list.getAdapter().getCount());

		// Row 0 under the Missed filter is the missed call, so deleting it empties that view.
		contextItem(screen, list, 0, "MENU_ITEM_DELETE");
		AppHarness.idle();
		assertEquals(0, list.getAdapter().getCount());
		screen.getScreenLayout().findViewById(R.id.call_log_filter_all).performClick();
		AppHarness.idle();
		// Under All again, only the call-back is left: 2 − 1 = 1.
		assertEquals(1, list.getAdapter().getCount());

		// The options item is handed straight to the activity as a RoboMenuItem, without building
		// the menu first.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCallLogRemoveAllEntries));
		AppHarness.idle();
		assertEquals(0, list.getAdapter().getCount());

		// BroadWorks bought and on: its enterprise call log turned on lists the server's log (the Xsi stand-in keeps
		// none), turned off the local log again.
		SdkStandIn.remoteHangup(SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false), 487);
		AppHarness.controllers().settings.set(ESetting.FeatureBroadWorks, true);
		AppHarness.controllers().settings.set(ESetting.BroadWorksEnabled, true);
		AppHarness.idle();
		// Turning BroadWorks on by itself keeps the local log with its one new missed call.
		assertEquals(1, list.getAdapter().getCount());
		AppHarness.controllers().settings.set(ESetting.BroadWorksEnterpriseCallLog, true);
		AppHarness.idle();
		// With the enterprise call log on, the list shows the server's log, which is empty here,
		// so the count drops to 0.
		assertEquals(0, list.getAdapter().getCount());
		AppHarness.controllers().settings.set(ESetting.BroadWorksEnterpriseCallLog, false);
		AppHarness.idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Long-press on the row and pick the screen's own menu item. */
	private static void contextItem(CallLogListScreen screen, ListView list, int position, String item) {
		// ContextMenuBuilder is an internal framework class, so it is loaded by name with the
		// list's class loader and built by reflection.
		@SuppressWarnings("unchecked")
		Class<android.view.ContextMenu> builder = (Class<android.view.ContextMenu>) ReflectionHelpers.loadClass(
				list.getClass().getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder");
		android.view.ContextMenu menu = ReflectionHelpers.callConstructor(builder, ClassParameter.from(android.content.Context.class, list.getContext()));
		View row = list.getAdapter().getView(position, null, list);
		// The screen fills the menu itself; the AdapterContextMenuInfo passes position as both the
		// row's position and its id.
		screen.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(row, position, position));
		// The item id is read from CallLogListScreen's static constant with the given name, such
		// as MENU_ITEM_CALL.
		int id = ReflectionHelpers.getStaticField(CallLogListScreen.class, item);
		// performIdentifierAction is false when no item with that id was added, so a missing menu
		// entry fails here.
		assertTrue(menu.performIdentifierAction(id, 0));
	}
}
