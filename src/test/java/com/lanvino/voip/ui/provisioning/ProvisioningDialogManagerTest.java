package com.lanvino.voip.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Provisioning login in the main window: a refused onboarding link shows the login dialog with the server's error; logging in there provisions the account. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningDialogManagerTest {

	@Test
	public void refusedLinkThenLoginDialogProvisionsTheAccount() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/prov", exchange -> {
			boolean ok = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("password=\"secret\"");
			byte[] answer = ("<?xml version=\"1.0\"?><cpc_mobile version=\"1.0\"><login_response><status success=\"" + ok
					+ "\" error_text=\"bad password\"/></login_response><account_list><account protocol=\"sip\">"
					+ "<data name=\"AccountName\" value=\"carol\"/><data name=\"UserName\" value=\"carol\"/>"
					+ "<data name=\"Domain\" value=\"localhost\"/></account></account_list></cpc_mobile>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			MainActivity main = (MainActivity) AppHarness.start();
			AppHarness.controllers().settings.set(ESetting.FeatureProvisioning, true);
			AppHarness.controllers().settings.set(ESetting.ProvisioningServerUrlSecond, "");
			AppHarness.controllers().settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + server.getAddress().getPort() + "/prov");

			ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://login?username=carol&password=wrong"))));
			awaitLogin();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProvisDialog && dialog.isShowing());
			assertEquals("bad password", ((TextView) dialog.findViewById(R.id.provisioning_loginError)).getText().toString());

			((EditText) dialog.findViewById(R.id.provisioning_login_username)).setText("carol");
			((EditText) dialog.findViewById(R.id.provisioning_login_password)).setText("secret");
			dialog.findViewById(R.id.provisioning_login_login_btn).performClick();
			awaitLogin();
			assertEquals(EProvisioningLoginState.LoggedIn, AppHarness.controllers().provisioning.getLoginState());
			assertFalse(dialog.isShowing());
			assertEquals("carol", AppHarness.controllers().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));
		} finally {
			server.stop(0);
		}
	}

	private static void awaitLogin() throws InterruptedException {
		AppHarness.idle();
		for (int i = 0; i < 100 && AppHarness.controllers().provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin; i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		AppHarness.idle();
	}
}
