/*
 * Starts the app on the More tab, checks the five items and their order, and opens three of them,
 * reading each resulting details screen through click. About opens as a dialog whose visible texts
 * are collected and checked by texts. Seven logo taps there switch on developer mode, which the
 * last part needs. Help is listed only after the web help feature and its URL are set and the More
 * list is shown again. With record-audio denied, a long press on the dialer logo starts the
 * permission activity, and granting the permission there starts DeadCallActivity.
 */
package com.lanvino.voip.ui.settings.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.more.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.lanvino.voip.ui.settings.accounts.AccountListScreen;
import com.lanvino.voip.ui.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.v2.call.PermissionCallActivity;
import com.lanvino.voip.ui.v2.call.stripped.DeadCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The More menu of the (unlicensed) store build: the items offered for this licence type, each opening its screen, under
 * the More tab; About can be read (no text cut or over more than two lines); seven taps on the About logo turn on developer mode, whose long press on the dialer's logo opens the fake call.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMoreScreenTest {

	/**
	 * Set at the start of the test; tab, more, items and click all read screens through its screen
	 * manager.
	 */
	private MainActivity mMain;

	@Test
	public void moreItemsOpenTheirScreens() throws Exception {
		mMain = (MainActivity) AppHarness.start();
		// Child 4 of the navigation layout must be selected on start; tab(0) later selects the
		// child whose screen holds the dialer.
		assertTrue("the tab bar follows the screen", tab(4).isSelected());
		assertEquals(Arrays.asList("Accounts", "Preferences", "Advanced settings", "About app", "Premium features"), items());

		assertTrue(click("Accounts") instanceof AccountListScreen);
		assertTrue(click("Preferences") instanceof PreferencesScreen);
		assertTrue(click("Premium features") instanceof InAppBillingPremiumFeaturesMoreScreen);

		click("About app");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		String shown = texts(about.getWindow().getDecorView(), new StringBuilder()).toString();
		assertTrue(shown, shown.contains("(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")"));
		assertTrue(shown, shown.contains(mMain.getString(R.string.tAboutVersion)));
		View logo = about.findViewById(R.id.about_screen_company_logo);
		// The logo is laid out before the clicks; exactly seven performClick calls must leave
		// ClientConfig in debug mode.
		AppHarness.laidOut(logo);
		for (int tap = 0; tap < 7; tap++)
			logo.performClick();
		assertTrue("developer mode", ClientConfig.get().isDebugMode());
		about.dismiss();

		AppHarness.controllers().settings.set(ESetting.FeatureWebHelp, true);
		// The URL holds the ${langCode} placeholder. The started VIEW intent must carry it with
		// the placeholder replaced by the locale's language, for example help?lang=en under an
		// English locale.
		AppHarness.controllers().settings.set(ESetting.HelpServerUrl, "http://127.0.0.1/help?lang=${langCode}");
		// Clicking Accounts moves away from More, so the next items call shows MainMoreScreen
		// again and reads its list with the new settings applied.
		click("Accounts");
		assertTrue(items().contains("Help"));
		click("Help");
		Intent help = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://127.0.0.1/help?lang=" + mMain.getResources().getConfiguration().locale.getLanguage(), help.getDataString());

		// Developer mode: a long press on the dialer's logo opens the fake call, through the microphone permission screen.
		tab(0).performClick();
		AppHarness.idle();
		// The dialer wrapper is read by reflection from the private field mDialer of the screen
		// shown after the tab click.
		DialerScreenWrapper dialer = ReflectionHelpers.getField(mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen), "mDialer");
		// With the permission denied, the activity the long press starts is built into a real
		// PermissionCallActivity from that very intent.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		dialer.companyLogo.performLongClick();
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PermissionCallActivity permission = Robolectric.buildActivity(PermissionCallActivity.class, ask).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// After the permission is granted and the result is delivered with request code 110, the
		// permission activity's next started activity must be DeadCallActivity.
		permission.onRequestPermissionsResult(110, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(DeadCallActivity.class.getName(), shadowOf(permission).getNextStartedActivity().getComponent().getClassName());
	}

	private View tab(int index) {
		return ((ViewGroup) mMain.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout()).getChildAt(index)
				.findViewById(R.id.navigation_tab_button);
	}

	/**
	 * Returns the More list, first showing MainMoreScreen whenever another screen fills the
	 * details container, so items and click also work after navigating elsewhere.
	 */
	private ListView more() {
		BaseScreen shown = mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		if (!(shown instanceof MainMoreScreen)) {
			mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
			AppHarness.idle();
			shown = mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		}
		return (ListView) shown.getScreenLayout().findViewById(R.id.settings_screen_list);
	}

	/**
	 * Builds a new row view for each adapter position, with no view to reuse, and reads its name
	 * text, so rows scrolled out of view are counted too.
	 */
	private List<String> items() {
		ListView list = more();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.settings_list_item_name)).getText().toString());
		return items;
	}

	private BaseScreen click(String item) {
		// indexOf gives -1 for a name that is not listed, and that value is passed on as the click
		// position unchanged.
		int position = items().indexOf(item);
		more().performItemClick(null, position, position);
		AppHarness.idle();
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Walks the view tree depth first, appending each shown TextView's text on its own line. A
	 * non-empty text must have a width, at most two lines and no ellipsis on its last line.
	 * Because of short-circuiting, an empty text skips these checks, and getLayout is reached only
	 * once the width check has passed.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			out.append(text.getText()).append('\n');
			assertTrue(text.getText() + ": " + text.getWidth() + " px, " + text.getLineCount() + " lines", text.length() == 0
					|| text.getWidth() > 0 && text.getLineCount() <= 2 && text.getLayout().getEllipsisCount(text.getLineCount() - 1) == 0);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
