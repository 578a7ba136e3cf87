/*
 * Opens Preferences from row 1 of the More list, finds the custom colour row, and opens the picker
 * for the first visible colour, which must be the default brand colour. The mixer dialog is walked
 * by child index: children 1 to 3 are sliders set to 0x21, 0x96 and 0xf3, and child 4 accepts the
 * mix. The save menu item then closes the picker. The saved brand colour ends in 2196f3, the three
 * slider values written in hex. The selection colour is that same 2196f3 behind a leading 96.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Preferences → Custom color: a brand colour mixed in the picker is saved, and the selection colour follows it. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerScreenTest {

	@Test
	public void pickedBrandColourIsSavedWithDerivedSelectionColour() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ListView more = main.findViewById(com.google.android.gms.R.id.settings_screen_list);
		more.performItemClick(null, 1, 1);
		AppHarness.idle();
		PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(
				main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getId());
		ListView prefs = fragment.getView().findViewById(android.R.id.list);
		// Compares adapter items by identity, so it finds only the very Preference object the
		// fragment returns.
		int position = 0;
		while (prefs.getAdapter().getItem(position) != fragment.findPreference("CustomColor_PrefKey"))
			position++;
		prefs.performItemClick(null, position, position);
		AppHarness.idle();
		ColorPickerScreen picker = (ColorPickerScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(ESetting.ColorBrandDefault, picker.getVisibleColors().get(0).getColorSetting());

		picker.colorList.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup mixer = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The content frame's first child is the mixer root, and the sliders and accept button are
		// its children, so any change to the mixer layout's order shifts the indexes used below.
		mixer = (ViewGroup) mixer.getChildAt(0);
		((SeekBar) mixer.getChildAt(1)).setProgress(0x21);
		((SeekBar) mixer.getChildAt(2)).setProgress(0x96);
		((SeekBar) mixer.getChildAt(3)).setProgress(0xf3);
		mixer.getChildAt(4).performClick();
		AppHarness.idle();
		// Saving goes through the activity's options-item handler with the save item's id; the
		// picker must no longer fill the details container afterwards.
		main.onOptionsItemSelected(new RoboMenuItem(com.solmetro.gd.R.id.miSaveColors));
		AppHarness.idle();

		assertTrue(!(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof ColorPickerScreen));
		assertTrue(AppHarness.controllers().settings.getStr(ESetting.ColorBrandDefault).endsWith("2196f3"));
		assertEquals("962196f3", AppHarness.controllers().settings.getStr(ESetting.ColorSelection));
	}
}
