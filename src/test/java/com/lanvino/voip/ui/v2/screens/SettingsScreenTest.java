package com.lanvino.voip.ui.v2.screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** v2 window (UseNewWindowManager): Settings tab → Preferences; a changed preference is stored when the user goes back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void preferenceChangedInV2SettingsIsStored() throws Exception {
		AppHarness.start();
		AppHarness.controllers().settings.set(ESetting.UseNewWindowManager, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		AppHarness.idle();
		ViewPager tabs = main.findViewById(R.id.main_details_container);
		tabs.setCurrentItem(4);
		AppHarness.idle();
		RecyclerView settings = (RecyclerView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(4)).getChildAt(0)).getChildAt(1);
		click(settings.getChildAt(1));
		AppHarness.idle();

		PreferenceFragment fragment = (PreferenceFragment) UiManager.get().getNewFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
		boolean before = AppHarness.controllers().settings.getBool(ESetting.ForwardCalls);
		CheckBoxPreference forward = (CheckBoxPreference) fragment.findPreference("ForwardCalls_PrefKey");
		ListView list = fragment.getView().findViewById(android.R.id.list);
		int position = 0;
		while (list.getAdapter().getItem(position) != forward)
			position++;
		list.performItemClick(null, position, position);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();

		assertEquals(!before, AppHarness.controllers().settings.getBool(ESetting.ForwardCalls));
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
