package com.lanvino.voip.ui.settings.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Support service: More → Support service shows the remote debug state; Connect signs in at the help desk server and shows its answer. */
@RunWith(RobolectricTestRunner.class)
public class HdaScreenTest {

	@Test
	public void supportServiceConnectsToTheHelpDesk() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				for (int b; (b = in.read()) != -1; ) body.write(b);
			}
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		try {
			MainActivity main = (MainActivity) AppHarness.start();
			AppHarness.controllers().settings.set(ESetting.FeatureRemoteDebug, true);
			AppHarness.controllers().settings.set(ESetting.RemoteDebugAuthUrl,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/hda/auth");
			AppHarness.controllers().settings.set(ESetting.ProvisioningUsername, "bob");
			main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
			AppHarness.idle();
			ListView more = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
					.findViewById(R.id.settings_screen_list);
			int position = 0;
			while (!main.getString(R.string.tSupportService).equals(((TextView) more.getAdapter().getView(position, null, more)
					.findViewById(R.id.settings_list_item_name)).getText().toString()))
				position++;
			more.performItemClick(null, position, position);
			AppHarness.idle();

			BaseScreen screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			assertTrue("shown: " + screen, screen instanceof HdaScreen);
			TextView status = screen.getScreenLayout().findViewById(R.id.hda_screen_status);
			assertEquals(main.getString(R.string.tRemoteDebugDisconnected), status.getText().toString());

			screen.getScreenLayout().findViewById(R.id.hda_screen_connect).performClick();
			assertEquals(main.getString(R.string.tConnecting), status.getText().toString());
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertTrue("request: " + request, request != null && request.startsWith("POST /hda/auth ") && request.contains("user=bob"));
			for (int i = 0; i < 100 && !main.getString(R.string.tRemoteDebugUnauthorized).equals(status.getText().toString()); i++) {
				Thread.sleep(50);
				AppHarness.idle();
			}
			assertEquals(main.getString(R.string.tRemoteDebugUnauthorized), status.getText().toString());
		} finally {
			server.stop(0);
		}
	}
}
