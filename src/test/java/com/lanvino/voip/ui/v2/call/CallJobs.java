package com.lanvino.voip.ui.v2.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.custom.Panel;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.rendator.sdk.SdkStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Steps the call jobs share: a started program with a registered account, the dialer, the call screen. */
public final class CallJobs {

	/** The system, which moves the main window through its lifecycle. */
	public static final Instrumentation SYSTEM = new Instrumentation();

	private CallJobs() {}

	/** Starts the bought program, makes the account alice@localhost (voice mail number vm) and goes back to the dialer. */
	public static MainActivity startWithAccount(String vm) throws Exception {
		AppHarness.storeBought();
		MainActivity main = (MainActivity) AppHarness.start();
		AccTemplate template = new AccTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(0));
		template.set(EAccSetting.VMNumber, vm);
		ContactsJobs.createAccount(main, template, "alice");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		return main;
	}

	/** Lets CallManager's feature thread hand its queued features to the main looper, and runs them. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			AppHarness.idle();
		}
	}

	public static DialerScreenWrapper dialer(MainActivity main) {
		return ReflectionHelpers.getField(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen), "mDialer");
	}

	/** Dials the number on the dialer; the far end answers. */
	public static int connectedCall(MainActivity main, String number) throws Exception {
		DialerScreenWrapper dialer = dialer(main);
		dialer.edit.setText(number);
		dialer.btnDial.performClick();
		settle();
		for (Object handle : conversations().keySet()) {
			if (("sip:" + number + "@localhost").equals(ReflectionHelpers.getField(conversations().get(handle), "mRemoteAddress"))) {
				SdkStandIn.remoteAnswer((Integer) handle);
				settle();
				return (Integer) handle;
			}
		}
		throw new AssertionError("no call to " + number);
	}

	/** The call screen's menu item (or its add call button, item null) brings the main window back. */
	public static void toMainActivity(MainActivity main, CallActivity call, MenuItem item) throws Exception {
		if (item != null) {
			SYSTEM.callActivityOnPause(main);
			SYSTEM.callActivityOnStop(main);
			call.onMenuItemClick(item);
		}
		assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		SYSTEM.callActivityOnRestart(main);
		SYSTEM.callActivityOnStart(main);
		SYSTEM.callActivityOnResume(main);
		settle();
	}

	/** Add call on the call screen, a call to the number the far end answers, then the call screen of both (the first on hold). */
	public static CallActivity addedCall(MainActivity main, CallActivity call, String number) throws Exception {
		SYSTEM.callActivityOnPause(main);
		SYSTEM.callActivityOnStop(main);
		AppHarness.tap(call.getCallScreen().callPanel.addCall);
		toMainActivity(main, call, null);
		connectedCall(main, number);
		assertEquals(2, Controllers.get().phone.getCallCount());
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent("com.lanvino.voip.action.ACTIVE_CALL")));
		return callScreen();
	}

	/** The SDK stand-in's live conversations by handle. */
	public static Map<Integer, ?> conversations() {
		return ReflectionHelpers.getStaticField(SdkStandIn.class, "sConversations");
	}

	/** The item of the call screen's options menu (the menu button opens it), asserted offered. */
	public static MenuItem menuItem(CallActivity call, int id) {
		AppHarness.tap(call.getCallScreen().callPanel.menu);
		MenuItem item = ReflectionHelpers.<PopupMenu>getField(call, "mPopupOptionsMenu").getMenu().findItem(id);
		assertNotNull("menu item offered", item);
		return item;
	}

	/** The text of the call statistics the options menu shows, asserted the latest dialog (no other came up). */
	public static String statistics(CallActivity call) throws InterruptedException {
		call.onMenuItemClick(menuItem(call, R.id.miShowStatistics));
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.toString(), dialog instanceof CallStatisticsDialog);
		ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String statistics = ((TextView) scroll.getChildAt(0)).getText().toString();
		dialog.dismiss();
		return statistics;
	}

	/** Drags the slider across its content and lets go, as a finger opening it does. */
	public static void slideOpen(Panel panel) throws InterruptedException {
		float x = panel.getWidth() / 2f, y = panel.getHeight() / 2f;
		float to = x + (panel.getPosition() == Panel.LEFT ? 1 : -1) * panel.getContentWidth();
		long now = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, to, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, to, y, 0));
		settle();
	}

	/**
	 * The call screen the program started (the last start: a dial and the phone state each ask for
	 * the one screen); without the microphone permission the user grants it first.
	 */
	public static CallActivity callScreen() {
		Intent shown = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (next.getComponent() != null)
				shown = next;
		assertNotNull("call screen started", shown);
		if (shown.getComponent().getClassName().equals(PermissionCallActivity.class.getName())) {
			PermissionCallActivity ask = Robolectric.buildActivity(PermissionCallActivity.class, shown).setup().get();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			ask.onRequestPermissionsResult(110, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
			shown = shadowOf(ask).getNextStartedActivity();
		}
		assertEquals(CallActivity.class.getName(), shown.getComponent().getClassName());
		CallActivity call = Robolectric.buildActivity(CallActivity.class, shown).setup().get();
		AppHarness.idle();
		return call;
	}
}
