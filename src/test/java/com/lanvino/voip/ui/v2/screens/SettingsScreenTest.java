package com.lanvino.voip.ui.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * v2 window (UseNewWindowManager), Settings tab: the items the store build offers, in order; an item still in progress
 * only says it was clicked; Preferences opens the preferences, where IM and presence off and on again drops and brings
 * back the IM tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/** Store build, not bought, no web tab, call management, BroadWorks or remote debug; built without a revision: Debug last. */
	private static final ESettingsListItemType[] EXPECTED = { ESettingsListItemType.ACCOUNTS, ESettingsListItemType.PREFS,
			ESettingsListItemType.ADVANCED, ESettingsListItemType.IN_APP, ESettingsListItemType.ABOUT, ESettingsListItemType.DEVELOPER };

	@Test
	public void v2SettingsListsItemsAndOpensPreferences() throws Exception {
		AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.UseNewWindowManager, true);
		ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		MainActivity main = window.get();
		AppHarness.idle();
		ViewPager tabs = main.findViewById(R.id.main_details_container);
		tabs.setCurrentItem(4);
		AppHarness.idle();
		RecyclerView settings = (RecyclerView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(4)).getChildAt(0)).getChildAt(1);
		StringBuilder offered = new StringBuilder();
		for (ESettingsListItemType item : EXPECTED)
			offered.append(offered.length() == 0 ? "" : "|").append(main.getString(item.getStringId()));
		assertEquals(offered.toString(), ContactsJobs.rows(settings));

		click(settings.getChildAt(2));
		AppHarness.idle();
		assertEquals("Clicked " + main.getString(ESettingsListItemType.ADVANCED.getStringId()),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());

		click(settings.getChildAt(1));
		AppHarness.idle();
		PreferenceFragment fragment = (PreferenceFragment) UiManager.get().getNewFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
		assertNotNull(fragment.findPreference("ForwardCalls_PrefKey"));

		// On the last tab, IM and presence turned off, away and back: the IM tab goes and the tabs still switch pages.
		ViewGroup bar = main.findViewById(R.id.main_navigation_tabs);
		bar.getChildAt(4).performClick();
		((CheckBoxPreference) fragment.findPreference("GlobalIMPres_PrefKey")).setChecked(false);
		window.pause().stop().restart().start().resume();
		AppHarness.idle();
		assertEquals(4, bar.getChildCount());
		bar.getChildAt(1).performClick();
		assertEquals(1, tabs.getCurrentItem());

		// IM and presence back on, away and back: the IM tab returns in its place, before Settings.
		fragment = (PreferenceFragment) UiManager.get().getNewFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
		((CheckBoxPreference) fragment.findPreference("GlobalIMPres_PrefKey")).setChecked(true);
		window.pause().stop().restart().start().resume();
		AppHarness.idle();
		assertEquals("IM", bar.getChildAt(3).getTag());
	}

	private static boolean click(View row) {
		if (row.hasOnClickListeners())
			return row.performClick();
		if (row instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
				if (click(((ViewGroup) row).getChildAt(i)))
					return true;
		return false;
	}
}
