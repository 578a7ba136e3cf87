/*
 * Opens Preferences from row 1 of the More list, toggles call forwarding and exercises the audio
 * gain dialog. It then goes back and checks that the toggle reached both the settings controller
 * and the stored shared preferences. The screen is opened a second time, with a fresh fragment and
 * list looked up, to check that a level applied with the set button survives Reset all. The static
 * row helper is public; AdvancedSettingsTest uses it to scroll to a preference and assert that its
 * row is laid out.
 */
package com.lanvino.voip.ui.settings.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * More → Preferences: every row can be read; a preference the user changes reaches the settings controller and is stored;
 * Audio gain shows its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void changedPreferenceIsSavedWhenLeavingTheScreen() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ListView more = main.findViewById(com.google.android.gms.R.id.settings_screen_list);
		more.performItemClick(null, 1, 1);
		AppHarness.idle();
		assertEquals(EScreen.PreferencesScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());

		PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(
				main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getId());
		// The starting value is read first so the test holds whichever way forwarding is set: the
		// number field's enabled state must differ from it, and the value saved afterwards must be
		// its negation.
		boolean before = AppHarness.controllers().settings.getBool(ESetting.ForwardCalls);
		CheckBoxPreference forward = (CheckBoxPreference) fragment.findPreference("ForwardCalls_PrefKey");
		ListView list = fragment.getView().findViewById(android.R.id.list);
		// Visiting every row asserts that each one has a sized title, before any row is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			row(list, list.getAdapter().getItem(i));
		View row = row(list, forward);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		assertTrue(fragment.findPreference("ForwardToNumber_PrefKey").isEnabled() != before);

		// Audio gain: its title, a device image under each slider and Reset all, which puts the slider back.
		row = row(list, fragment.findPreference("AudioGain_PrefKey"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppHarness.idle();
		Dialog gain = ShadowDialog.getLatestDialog();
		assertEquals("AUDIO GAIN", ((TextView) gain.findViewById(R.id.audio_gain_title)).getText().toString());
		assertEquals("Reset all", ((TextView) gain.findViewById(R.id.audio_gain_btn_resetall)).getText().toString());
		// Each of these views must lay out. The device slider is moved to 7 so that Reset all has
		// something to undo, and after the reset it must equal the controller's AudioGainMain
		// value.
		for (int id : new int[] {R.id.audio_gain_title, R.id.audio_gain_image_device, R.id.audio_gain_image_headphones,
				R.id.audio_gain_image_bluetooth, R.id.audio_gain_btn_resetall})
			AppHarness.laidOut(gain.findViewById(id));
		SeekBar device = gain.findViewById(R.id.audio_gain_vsb_device);
		device.setProgress(7);
		gain.findViewById(R.id.audio_gain_btn_resetall).performClick();
		assertEquals(AppHarness.controllers().settings.getInt(ESetting.AudioGainMain), device.getProgress());
		gain.onBackPressed();
		AppHarness.idle();

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		assertEquals(!before, AppHarness.controllers().settings.getBool(ESetting.ForwardCalls));
		// A new persister over the "settings" store reads the value back, so the check covers what
		// was written to storage, not only the controller's value.
		assertEquals(!before, new SharedPreferencesSettingsPersister("settings", "").readSettingValue(ESetting.ForwardCalls).convert(null));

		// Audio gain again: the level set for the device (microphone) stays its live level, shown by its slider's meter, on Reset all.
		((ListView) main.findViewById(com.google.android.gms.R.id.settings_screen_list)).performItemClick(null, 1, 1);
		AppHarness.idle();
		fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(
				main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getId());
		list = fragment.getView().findViewById(android.R.id.list);
		row = row(list, fragment.findPreference("AudioGain_PrefKey"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppHarness.idle();
		gain = ShadowDialog.getLatestDialog();
		device = gain.findViewById(R.id.audio_gain_vsb_device);
		// Level 6 is applied with the set button before Reset all; both the slider's progress and
		// its secondary progress must still read 6 afterwards.
		device.setProgress(6);
		AppHarness.tap(gain.findViewById(R.id.audio_gain_btn_set));
		AppHarness.tap(gain.findViewById(R.id.audio_gain_btn_resetall));
		AppHarness.idle();
		assertEquals(6, device.getProgress());
		assertEquals(6, device.getSecondaryProgress());
	}

	/** Scrolls the list to the item's row as laid out: it has a size, of a text row, and its title a width. */
	public static View row(ListView list, Object item) {
		// Finds the item's adapter position by identity; the item has to be in the adapter.
		int at = 0;
		while (list.getAdapter().getItem(at) != item)
			at++;
		// Selecting the position scrolls its row into view. The list holds views only for visible
		// rows, so the child index is the position minus the first visible position: position 12
		// with row 9 first visible is child 3.
		list.setSelection(at);
		AppHarness.idle();
		View row = list.getChildAt(at - list.getFirstVisiblePosition());
		TextView title = row.findViewById(android.R.id.title);
		// A row passes when its title has a width and the row's height is above zero and below
		// three title line heights; the failure message gives the title, the row size and the
		// title width.
		assertTrue(title.getText() + ": " + row.getWidth() + "x" + row.getHeight() + ", title " + title.getWidth(),
				title.getWidth() > 0 && row.getHeight() > 0 && row.getHeight() < 3 * title.getLineHeight());
		return row;
	}
}
