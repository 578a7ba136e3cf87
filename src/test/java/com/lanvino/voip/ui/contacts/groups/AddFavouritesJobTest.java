/*
 * Drives the add-favourite flow through the real screens: an account is started, one device
 * contact is added and the favourites feature is switched on before the Favourites screen is shown
 * over the contacts tab. The test then checks the three filter labels sit left to right without
 * touching, renders the selected filter's background on its own to check its centre is
 * transparent, picks the first row on the add screen, and checks that a search hides the new
 * favourite until its clear button restores it.
 */
package com.lanvino.voip.ui.contacts.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The add-favourite job: in Favourites (its filters named, apart, the selected one's mark clear of its word), Add → pick a contact → it is listed as a favourite; a search hides it until cleared. */
@RunWith(RobolectricTestRunner.class)
public class AddFavouritesJobTest {

	@Test
	public void pickedContactIsListedAsFavourite() throws Exception {
		MainActivity main = ContactsJobs.startWithAccount();
		ContactsJobs.addDeviceContact("Bob", "Brown", "555-1234");
		// The flag is set before the Favourites screen is shown below, so that screen is built
		// with the feature on.
		Controllers.get().settings.set(ESetting.FeatureFavourites, true);
		ContactsJobs.openContactsTab(main);
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen);
		ContactsJobs.settle();
		FavouritesListScreen favourites = (FavouritesListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// Bob must be absent before the pick, or the later check that he is listed would prove
		// nothing.
		assertFalse(ContactsJobs.texts(favourites.getScreenLayout()).contains("Bob"));
		// Holds the previous filter's right edge; starting at 0 also requires the first filter's
		// left edge to be past x = 0. For example, a contacts filter spanning 10 to 80 means the
		// buddies filter must start beyond 80.
		int right = 0;
		for (int id : new int[] { R.id.favourites_screen_filter_contacts, R.id.favourites_screen_filter_buddies, R.id.favourites_screen_filter_fav }) {
			TextView filter = (TextView) favourites.getScreenLayout().findViewById(id);
			assertTrue(filter.getText().length() > 0 && filter.getWidth() > 0 && filter.getHeight() > 0 && filter.getLeft() > right);
			right = filter.getRight();
		}
		// The selected filter's (Favourite's) background, drawn over its box, leaves the word's middle clear.
		TextView selected = (TextView) favourites.getScreenLayout().findViewById(R.id.favourites_screen_filter_fav);
		// Only the drawable is drawn into a bitmap the size of the view, so the text cannot affect
		// the pixel read; for a 100 by 40 box the pixel at (50, 20) must have alpha 0.
		Bitmap drawn = Bitmap.createBitmap(selected.getWidth(), selected.getHeight(), Bitmap.Config.ARGB_8888);
		selected.getBackground().setBounds(0, 0, selected.getWidth(), selected.getHeight());
		selected.getBackground().draw(new Canvas(drawn));
		assertEquals(0, Color.alpha(drawn.getPixel(selected.getWidth() / 2, selected.getHeight() / 2)));

		favourites.getScreenLayout().findViewById(R.id.favourites_screen_add_fav).performClick();
		BaseScreen add = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue("shown: " + add, add instanceof AddFavouritesScreen);
		ListView list = (ListView) add.getScreenLayout().findViewById(R.id.lv_cl_list);
		// Builds row 0 fresh and delivers it with position 0 and id 0; Bob is the only contact the
		// test adds, so that row is expected to be him.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ContactsJobs.settle();

		// Read again from the container, because the add screen took the details slot; the earlier
		// reference may no longer be the screen shown.
		favourites = (FavouritesListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// The screen's full text is the failure message, so a miss shows what was listed instead.
		assertTrue(ContactsJobs.texts(favourites.getScreenLayout()), ContactsJobs.texts(favourites.getScreenLayout()).contains("Bob"));

		// A search for another name hides him; the search's clear button brings him back.
		((EditText) favourites.getScreenLayout().findViewById(R.id.search_edit)).setText("zz");
		// Lets the search text take effect before the screen's text is read.
		ContactsJobs.settle();
		assertFalse(ContactsJobs.texts(favourites.getScreenLayout()).contains("Bob"));
		ImageView clear = (ImageView) favourites.getScreenLayout().findViewById(R.id.search_cancel);
		AppHarness.tap(clear);
		ContactsJobs.settle();
		assertTrue(ContactsJobs.texts(favourites.getScreenLayout()).contains("Bob"));
	}
}
