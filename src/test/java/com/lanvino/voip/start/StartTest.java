/*
 * Checks the whole launch path through AppHarness: it must end in MainActivity with a valid
 * installation, the EULA accepted, the tab bar showing five tabs and a details screen shown.
 */
package com.lanvino.voip.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start job: the launcher activity brings up the service, takes the EULA and ends in the main window's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherEndsInMainWindowShowingItsTabs() throws Exception {
		Activity shown = AppHarness.start();

		assertTrue("shown: " + shown, shown instanceof MainActivity);
		// The installation is valid because the harness created the native library file, and the
		// EULA is accepted because the harness pressed the positive button of each dialog shown.
		assertTrue(AppHarness.service().isValidInstallation());
		assertTrue(AppHarness.controllers().settings.getBool(ESetting.EulaAccepted));
		MainActivity main = (MainActivity) shown;
		ViewGroup tabBar = main.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout();
		assertTrue(tabBar.isShown());
		int tabsShown = 0;
		// Counts only the tab bar children that are shown; the five expected are the tabs named in
		// the message.
		for (int i = 0; i < tabBar.getChildCount(); i++)
			if (tabBar.getChildAt(i).isShown())
				tabsShown++;
		assertEquals("Phone, Contacts, CallLog, IM, More", 5, tabsShown);
		BaseScreen details = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertNotNull(details);
		assertTrue(details.getScreenLayout().isShown());
	}
}
