/*
 * Runs the contacts browse flow: three device contacts are added out of order, the navigation tabs
 * are switched before the contacts tab opens, then the list order, the letter index, the search
 * bar and opening a row are checked in turn. One screen and one RecyclerView reference are used
 * from the sort check to the final tap.
 */
package com.lanvino.voip.ui.contacts.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactsJobs;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browse job: device contacts are listed in order, indexed by letter, searched (the search cleared and closed with its buttons), and a row opens the contact. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedContactsJobTest {

	@Test
	public void deviceContactsAreListedIndexedSearchedAndOpened() throws Exception {
		MainActivity main = (MainActivity) AppHarness.start();
		ContactsJobs.addDeviceContact("Bob", "Brown", "5551234");
		ContactsJobs.addDeviceContact("Alice", "Adams", "5559876");
		// Added as Bob, Alice, Carol, so the alphabetical list below shows the screen sorts rather
		// than keeping insertion order.
		ContactsJobs.addDeviceContact("Carol", "Clark", "5550000");
		// Contacts opened again while the first contacts permission request is unanswered.
		ViewGroup tabBar = main.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout();
		for (int tab : new int[] { 1, 0, 1 })
			tabBar.getChildAt(tab).findViewById(R.id.navigation_tab_button).performClick();
		UnifiedContactsScreen screen = ContactsJobs.openContactsTab(main);
		RecyclerView list = (RecyclerView) screen.getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
		assertEquals("Alice Adams|Bob Brown|Carol Clark", ContactsJobs.rows(list));
		// The last name stands apart from the first, not run into it.
		assertTrue(list.getChildAt(0).findViewById(R.id.person_list_item_relative_last_name).getLeft() > list.getChildAt(0).findViewById(R.id.person_list_item_relative_first_name).getRight());

		IndexLettersView index = (IndexLettersView) screen.getScreenLayout().findViewById(R.id.unified_contacts_screen_letter_scroller);
		// Positions are list indexes in sorted order: Alice 0, Bob 1, Carol 2, so C maps to 2 and
		// B to 1.
		assertEquals(2, index.getPositionForLetter('C'));
		assertEquals(1, index.getPositionForLetter('B'));
		long now = SystemClock.uptimeMillis();
		// Aims at the vertical middle of C's band. If the alphabet were 26 letters with C at index
		// 2 and the view 520 px tall, this gives (2 + 0.5) × 520 / 26 = 50.
		float yOfC = (index.getAlphabet().indexOf('C') + 0.5f) * index.getHeight() / index.getAlphabet().length();
		// Only a down event is sent, so the touched-letter label is read while the touch is still
		// held; x = 5 keeps the touch inside the strip.
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, yOfC, 0));
		assertEquals("C", ((TextView) screen.getScreenLayout().findViewById(R.id.unified_contacts_screen_touchedLetter)).getText().toString());

		ContactsJobs.clickMenu(main, R.id.miSearch);
		((EditText) screen.getScreenLayout().findViewById(R.id.search_elevated_box)).setText("car");
		ContactsJobs.settle();
		// Lower-case "car" must match "Carol", so the filter ignores case; neither other contact
		// contains it.
		assertEquals("Carol Clark", ContactsJobs.rows(list));
		tap(screen.getScreenLayout().findViewById(R.id.search_elevated_clear));
		assertEquals("", ((EditText) screen.getScreenLayout().findViewById(R.id.search_elevated_box)).getText().toString());
		assertEquals("Alice Adams|Bob Brown|Carol Clark", ContactsJobs.rows(list));
		tap(screen.getScreenLayout().findViewById(R.id.search_elevated_back));
		// GONE, not INVISIBLE, means the search bar gives up its space as well as hiding.
		assertEquals(View.GONE, screen.getScreenLayout().findViewById(R.id.search_elevated_layout).getVisibility());

		// Row 1 is Bob in sorted order but Alice in insertion order, so finding Bob's number
		// 5551234 shows the tap follows the sorted list.
		ContactsJobs.tapRow(list, 1);
		ContactDetailsScreen details = (ContactDetailsScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue(ContactsJobs.texts(details.getScreenLayout()).contains("5551234"));
	}

	/** Taps the search bar's button, which has a size and an image as laid out. */
	private static void tap(View button) throws InterruptedException {
		AppHarness.tap(button);
		// Waits for the tap's effects so the next check reads the updated box and list.
		ContactsJobs.settle();
	}
}
