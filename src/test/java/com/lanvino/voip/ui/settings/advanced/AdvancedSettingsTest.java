package com.lanvino.voip.ui.settings.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.preferences.PreferencesTest;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * More → Advanced settings: the RTP port start takes only a port (0-65535), a refused one comes back to be corrected;
 * a cell codec moved up with its arrow is listed higher and keeps its place in the codec priorities, an audio and a video
 * one; every row, codec rows too, can be read; Send log mails the log, verbose logging on or off.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

	@Test
	public void portRangeIsCheckedAndCodecOrderIsKept() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ListView more = main.findViewById(com.google.android.gms.R.id.settings_screen_list);
		more.performItemClick(null, 2, 2);
		AppHarness.idle();
		assertEquals(EScreen.AdvancedSettingsScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(
				main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().getId());
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			PreferencesTest.row(list, list.getAdapter().getItem(i));

		CustomEditTextPreference port = (CustomEditTextPreference) fragment.findPreference("RTPPortStart_PrefKey");
		tap(list, port);
		port.getEditText().setText("70000");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(String.format(main.getString(R.string.tRTPPortStartNumberIncorrect), 0, 65535),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		assertEquals("70000", port.getEditText().getText().toString());
		port.getEditText().setText("6000");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();

		// Cell codecs, by priority: ... G711 a, G711 (u), G722; G711 moves up above G711 a.
		ListView codecs = codecs(list, fragment.findPreference("CellCodecsScreen_PrefKey"));
		Preference g711 = fragment.findPreference("G711_PrefKey");
		int at = position(codecs, g711);
		assertSame(fragment.findPreference("G711a_PrefKey"), codecs.getAdapter().getItem(at - 1));
		arrowUp(codecs, g711);
		assertSame(g711, codecs.getAdapter().getItem(at - 1));
		ShadowDialog.getLatestDialog().onBackPressed();
		AppHarness.idle();

		// Video codecs, each screen H.264 and VP8 (VP8 first); H.264 moves up on the mobile data one.
		for (String screen : new String[] {"WiFiVideoCodecsScreen_PrefKey", "CellVideoCodecsScreen_PrefKey"}) {
			codecs = codecs(list, fragment.findPreference(screen));
			assertEquals(2, codecs.getAdapter().getCount());
			assertEquals("VP8", ((Preference) codecs.getAdapter().getItem(0)).getTitle());
			assertEquals("H.264", ((Preference) codecs.getAdapter().getItem(1)).getTitle());
			if (screen.startsWith("Cell")) {
				arrowUp(codecs, fragment.findPreference("H264_PrefKey"));
				assertEquals("H.264", ((Preference) codecs.getAdapter().getItem(0)).getTitle());
			}
			ShadowDialog.getLatestDialog().onBackPressed();
			AppHarness.idle();
		}

		// Send log mails the program's log, verbose logging on and off.
		for (int i = 0; i < 2; i++) {
			tap(list, fragment.findPreference("VerboseLogging_PrefKey"));
			tap(list, fragment.findPreference("SendLog_PrefKey"));
			Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("===== " + new File(Log.getFilePath()).getName()));
		}

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		assertEquals(6000, AppHarness.controllers().settings.getInt(ESetting.RTPPortStart));
		Map<ECodecType, Integer> priorities = AppHarness.controllers().settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		assertEquals(Integer.valueOf(3), priorities.get(ECodecType.G711u));
		assertEquals(Integer.valueOf(2), priorities.get(ECodecType.G711a));
		priorities = AppHarness.controllers().settings.getMap(ESetting.VideoCodecPrioritiesCell, ECodecType.class, Integer.class);
		assertTrue(priorities.toString(), priorities.get(ECodecType.H264) > priorities.get(ECodecType.VP8));
	}

	/** Taps the preference's row in the list, as a finger would. */
	private static void tap(ListView list, Preference preference) {
		View row = PreferencesTest.row(list, preference);
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppHarness.idle();
	}

	/** Opens the codec screen; every codec row in it can be read. */
	private static ListView codecs(ListView list, Preference screen) {
		tap(list, screen);
		ListView codecs = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; i < codecs.getAdapter().getCount(); i++)
			PreferencesTest.row(codecs, codecs.getAdapter().getItem(i));
		return codecs;
	}

	/** Taps the up arrow of the codec's row, laid out, with a size. */
	private static void arrowUp(ListView codecs, Preference codec) {
		View arrow = PreferencesTest.row(codecs, codec).findViewById(R.id.ivArrowUp);
		AppHarness.tap(arrow);
		AppHarness.idle();
	}

	private static int position(ListView list, Preference preference) {
		int position = 0;
		while (list.getAdapter().getItem(position) != preference)
			position++;
		return position;
	}
}
