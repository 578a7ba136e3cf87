/*
 * Shows the share screen directly in the details container, clicks its e-mail option and inspects
 * the activity the main activity started. That intent must be a chooser whose EXTRA_INTENT is a
 * SEND intent carrying the share e-mail string as its text.
 */
package com.lanvino.voip.ui.settings.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share the app: the e-mail choice hands an ACTION_SEND with the share text to the system's chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	@Test
	public void emailShareSendsTheShareText() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ShareScreen);
		AppHarness.idle();
		BaseScreen screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + screen, screen instanceof ShareScreen);

		screen.getScreenLayout().findViewById(R.id.share_screen_email).performClick();
		// Robolectric's getNextStartedActivity hands back the oldest started activity not yet
		// taken, which here is the one the e-mail click started.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.tSocialMediaShareEmailText), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
