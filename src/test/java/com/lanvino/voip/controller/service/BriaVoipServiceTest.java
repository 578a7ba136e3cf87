/*
 * Checks, in one run of the program, that a device shutdown ends the call and unregisters the
 * account, and that a settings export over "migrate" intents answers only a caller that presents
 * the session key from discovery. The shutdown reaches the service through a receiver registered
 * at run time, not through the manifest. Replies come back through a Messenger the test builds and
 * are collected in arrival order, so each one is checked by its index. The discover request must
 * go first because its reply carries the key that the later get requests need.
 */
package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.ShutdownReceiver;
import com.lanvino.voip.ui.v2.call.CallJobs;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents the service handles in onStartCommand: device shutdown (the system's broadcast, forwarded by the ShutdownReceiver
 * the service registers at run time, the only kind the system sends it to since Android 9),
 * and the settings export asked by a sibling app (migrate), which the manifest lets start the service when it has the
 * same signature.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaVoipServiceTest {

	@Test
	public void shutdownHangsUpAndUnregistersThenMigrateExportNeedsTheSessionKey() throws Exception {
		// Starts the program with an account through CallJobs; the first account the accounts
		// controller lists is the one expected to register.
		CallJobs.startWithAccount("");
		Account alice = AppHarness.controllers().accounts.getAccounts().get(0);
		assertTrue(alice.isRegistered());
		SdkStandIn.incomingCall("alice", "sip:bob@localhost", "Bob", false);
		AppHarness.idle();
		assertEquals(1, AppHarness.controllers().phone.getCallCount());

		Intent shutdown = new Intent(Intent.ACTION_SHUTDOWN);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The empty query shows that no manifest receiver takes ACTION_SHUTDOWN, so the broadcast
		// can only go through the receivers registered at run time, which must be exactly one
		// ShutdownReceiver.
		assertTrue("no manifest receiver", pm.queryBroadcastReceivers(shutdown, 0).isEmpty());
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(shutdown);
		assertTrue(receivers.size() == 1 && receivers.get(0) instanceof ShutdownReceiver);
		// After the broadcast, AppHarness.idle delivers whatever service intent the receiver
		// starts to onStartCommand; only then are the call count and the registration checked.
		RuntimeEnvironment.getApplication().sendBroadcast(shutdown);
		AppHarness.idle();
		assertEquals(0, AppHarness.controllers().phone.getCallCount());
		assertFalse(alice.isRegistered());

		// The sibling app starts the service by class name: exported behind a signature-level permission.
		ServiceInfo service = pm.resolveService(new Intent("migrate").setClassName("com.lanvino.voip",
				"com.lanvino.voip.controller.service.BriaVoipService"), 0).serviceInfo;
		// The sibling app can reach the service only because it is exported and guarded by a
		// permission whose protection level is signature.
		assertTrue(service.exported);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(service.permission, 0).getProtection());

		final List<Message> replies = new ArrayList<>();
		// Stands in for the sibling app's end; each message is copied into a Message of its own,
		// so the list keeps the contents as they arrived.
		Messenger replyTo = new Messenger(new android.os.IMessenger.Stub() { // the sibling app's end, in another process
			@Override
			public void send(Message msg) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				replies.add(copy);
			}
		});
		// Export is switched on before any request, and this same setting is the one read back
		// below, so the final reply must carry "true".
		AppHarness.controllers().settings.set(ESetting.SettingsExportEnabled, true);
		// Discovery with session id "s1" and start id 101: the reply is expected with what 1, and
		// its DiscoverResponse holds the sessionKey that the get requests must present.
		AppHarness.service().onStartCommand(new Intent("migrate").putExtra("request", "request_discover")
				.putExtra("migrate_session_id", "s1").putExtra("migrate_messenger", replyTo), 0, 101);
		AppHarness.idle();
		assertEquals(1, replies.get(0).what);
		String key = ((com.lanvino.common.controller.migrate.MigrateUtil.DiscoverResponse) replies.get(0).getData()
				.getParcelable("response_data")).sessionKey;

		// One get template asks for SettingsExportEnabled; copies with a wrong key (key plus "x")
		// and then the right key are sent in that order, so replies 1 and 2 line up with them.
		Intent get = new Intent("migrate").putExtra("request", "request_get_settngs").putExtra("migrate_messenger", replyTo)
				.putExtra("migrate_settings", new String[] {"SettingsExportEnabled"});
		AppHarness.service().onStartCommand(new Intent(get).putExtra("migrate_session_key", key + "x"), 0, 102);
		AppHarness.service().onStartCommand(new Intent(get).putExtra("migrate_session_key", key), 0, 103);
		AppHarness.idle();
		// Expects what 6 for the wrong key, and what 2 with the value "true" for the right one.
		assertEquals("wrong key is denied", 6, replies.get(1).what);
		assertEquals(2, replies.get(2).what);
		assertEquals("true", ((com.lanvino.common.controller.migrate.MigrateUtil.GetSettingsResponse) replies.get(2).getData()
				.getParcelableArrayList("response_data").get(0)).value[0]);
	}
}
