package com.lanvino.voip.ui.settings.advanced;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More → Advanced settings: a setting the user changes reaches the settings controller and is stored. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

	@Test
	public void changedAdvancedSettingIsSavedWhenLeavingTheScreen() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ListView more = main.findViewById(com.google.android.gms.R.id.settings_screen_list);
		more.performItemClick(null, 2, 2);
		AppHarness.idle();
		assertEquals(EScreen.AdvancedSettingsScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());

		PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(
				main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getId());
		boolean before = AppHarness.controllers().settings.getBool(ESetting.VerboseLogging);
		CheckBoxPreference verbose = (CheckBoxPreference) fragment.findPreference("VerboseLogging_PrefKey");
		assertEquals(before, verbose.isChecked());
		ListView list = fragment.getView().findViewById(android.R.id.list);
		int position = 0;
		while (list.getAdapter().getItem(position) != verbose)
			position++;
		list.performItemClick(null, position, position);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		assertEquals(!before, AppHarness.controllers().settings.getBool(ESetting.VerboseLogging));
		assertEquals(!before, new SharedPreferencesSettingsPersister("settings", "").readSettingValue(ESetting.VerboseLogging).convert(null));
	}
}
