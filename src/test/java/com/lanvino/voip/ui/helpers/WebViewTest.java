package com.lanvino.voip.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Web pages: More → the extra web item opens its URL (with the user name filled in) in the web view window; the web view
 * screen loads the URL it is shown with and stays when its page follows a link no app opens; More → a call-management
 * item loads its page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	@Test
	public void extraItemAndWebViewScreenLoadTheirUrls() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.FeatureShowWebTab, true);
		AppHarness.controllers().settings.set(ESetting.WebName, "Portal");
		AppHarness.controllers().settings.set(ESetting.WebUrl, "127.0.0.1:9/portal?u=loginusername");
		AppHarness.controllers().settings.set(ESetting.ProvisioningUsername, "bob");
		AppHarness.tapMoreItem(main, "Portal");
		Intent page = shadowOf(main).getNextStartedActivity();
		WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("https://127.0.0.1:9/portal?u=bob", shadowOf(window.mWebView).getLastLoadedUrl());

		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.WebViewScreen.getScreenID(), "http://127.0.0.1:9/notice"));
		AppHarness.idle();
		WebViewScreen screen = (WebViewScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		WebView view = screen.getScreenLayout().findViewById(com.solmetro.gd.R.id.webview_screen_main_webview);
		assertTrue(view.isShown());
		assertEquals("http://127.0.0.1:9/notice", shadowOf(view).getLastLoadedUrl());
		// The page follows a link that no installed app opens (the host checks started activities as a device does).
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=com.example.notes"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertTrue(view.isShown());

		AppHarness.controllers().settings.set(ESetting.FeatureRogersCallManagement, true);
		AppHarness.tapMoreItem(main, main.getString(com.google.android.gms.R.string.call_management_DoNotDisturb));
		CustomWebViewScreen callManagement = (CustomWebViewScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(main.getString(com.google.android.gms.R.string.call_management_DoNotDisturb_url),
				shadowOf((WebView) callManagement.getScreenLayout().findViewById(com.solmetro.gd.R.id.custom_web_view)).getLastLoadedUrl());
	}
}
