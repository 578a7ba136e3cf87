/*
 * Walks one long account setup flow on a single activity, kept in mMain. The test adds an account
 * from a template and reads every form row and sub-screen. It then checks registration, refusal
 * and the enable toggle, the row colour at rest and reopening the form. After that, a duplicate
 * account is refused across a leave-and-return cycle and a second account is added. Last, it
 * checks the tab bar and the dialer. Helpers re-read the current details screen after each step,
 * find the account form fragment, send Back key presses, build list rows from the adapter and open
 * preference sub-screens, which show as dialogs.
 */
package com.lanvino.voip.ui.settings.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.lanvino.voip.ui.settings.preferences.PreferencesTest;
import com.rendator.sdk.SdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The accounts job (bought store build): first start shows the empty account list; an account added from a template
 * registers and is listed. Each row of its form and sub-screens can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

	/**
	 * Set when the activity is started; the non-static helpers reach screens and fragments through
	 * it, so they work only after that.
	 */
	private MainActivity mMain;

	@Test
	public void accountAddedFromTemplateRegistersAndIsListed() throws Exception {
		// Called before start, so the app starts as the bought store build.
		AppHarness.storeBought();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A connected Wi-Fi network is reported as active before start, so the new account can
		// register.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mMain = (MainActivity) AppHarness.start();

		BaseScreen shown = details();
		assertTrue("shown: " + shown, shown instanceof AccountListScreen);
		shown.getScreenLayout().findViewById(R.id.account_list_no_accounts_add).performClick();
		AppHarness.idle();
		ListView templates = (ListView) details().getScreenLayout().findViewById(R.id.lvMainMore);
		// A null view with position 0 just runs the click listener for the first template.
		templates.performItemClick(null, 0, 0);
		AppHarness.idle();
		assertTrue("shown: " + details(), details() instanceof AccountDetailsScreen);
		PreferenceFragment form = form();
		ListView rows = form.getView().findViewById(android.R.id.list);
		// Builds each form row through PreferencesTest.row so every row gets made; the views
		// themselves are thrown away.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			PreferencesTest.row(rows, rows.getAdapter().getItem(i));
		// Advanced: an empty keep-alive interval is refused; the Dial plan lists its rules by number.
		ListView advanced = open(rows, form.findPreference("AccountAdvanced_PrefKey"));
		// findPreference on the form also finds keys that appear on the Advanced sub-screen, so
		// this preference can be tapped in that list.
		EditTextPreference keepAlive = (EditTextPreference) form.findPreference("UdpKeepalive3G_PrefKey");
		open(advanced, keepAlive);
		// The field is emptied and OK pressed; the empty value is refused and a custom toast gives
		// the reason.
		keepAlive.getEditText().setText("");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals("The keep-alive interval is incorrect.",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		// Closes the refused edit dialog before Dial plan is opened.
		ShadowDialog.getLatestDialog().cancel();
		ListView dialPlan = open(advanced, form.findPreference("PstNumberScreen_PrefKey"));
		// Rules 1 to 8 sit at adapter positions 0 to 7; for example, Rule 3 is at position 2.
		for (int rule = 1; rule <= 8; rule++)
			assertEquals("Rule " + rule, ((Preference) dialPlan.getAdapter().getItem(rule - 1)).getTitle());
		// Back is pressed twice on the latest dialog to leave the sub-screens before the main
		// fields are filled.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowDialog.getLatestDialog().onBackPressed();
		AppHarness.idle();
		// setText stores each value straight into its preference without opening its edit dialog.
		for (String[] field : new String[][] {{"Nickname_PrefKey", "Alice"}, {"UserName_PrefKey", "alice"},
				{"Password_PrefKey", "pw"}, {"Domain_PrefKey", "localhost"}})
			((EditTextPreference) form.findPreference(field[0])).setText(field[1]);
		// Two full Back presses leave the form and then the template list, which brings back the
		// account list with the new account.
		back();
		back();

		shown = details();
		assertTrue("shown: " + shown, shown instanceof AccountListScreen);
		Account account = AppHarness.controllers().accounts.getAccounts().get(0);
		// With the network connected, the saved account reaches Registered.
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		assertEquals("Alice", text(row(shown, 0), R.id.tvAccountNickname_MoreAccountListItem));

		// A 403 Forbidden refusal for user alice sets RegistrationFailed, and the reason phrase
		// appears on the row's second line.
		SdkStandIn.refuseRegistration("alice", 403, "Forbidden");
		AppHarness.idle();
		assertEquals(EAccountStatus.RegistrationFailed, account.getAccountStatus());
		assertEquals("Forbidden", text(row(details(), 0), R.id.tvAccountNickname_MoreAccountLine2));

		// The enable icon toggles: the first tap disables the account, and the second enables it
		// again so it registers once more.
		row(details(), 0).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		AppHarness.idle();
		assertEquals(EAccountStatus.Disabled, account.getAccountStatus());
		row(details(), 0).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		AppHarness.idle();
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());

		ListView list = (ListView) details().getScreenLayout().findViewById(R.id.account_list_full_list);
		// At rest the list is not filled with the selection colour (its selector's, shown on a pressed row): the row is clear.
		Bitmap drawn = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		list.draw(new Canvas(drawn));
		assertEquals(0, Color.alpha(drawn.getPixel(list.getWidth() / 2, list.getChildAt(0).getHeight() / 2)));
		// Tapping the row reopens that account's form, which shows the saved user name.
		list.performItemClick(null, 0, 0);
		AppHarness.idle();
		assertTrue("shown: " + details(), details() instanceof AccountDetailsScreen);
		assertEquals("alice", ((EditTextPreference) form().findPreference("UserName_PrefKey")).getText());
		back();
		assertTrue("shown: " + details(), details() instanceof AccountListScreen);
		assertEquals("Alice", text(row(details(), 0), R.id.tvAccountNickname_MoreAccountListItem));

		// A second account typed with the user and domain (so the nickname) of the first is not created; the user leaves
		// the app, comes back to the form and types another account.
		mMain.onOptionsItemSelected(new RoboMenuItem(R.id.miAddAccount));
		// Runs the pending UI work so the template list is shown before its first item is clicked.
		AppHarness.idle();
		((ListView) details().getScreenLayout().findViewById(R.id.lvMainMore)).performItemClick(null, 0, 0);
		AppHarness.idle();
		((EditTextPreference) form().findPreference("UserName_PrefKey")).setText("alice");
		((EditTextPreference) form().findPreference("Domain_PrefKey")).setText("localhost");
		// Drives the activity through its hidden pause, stop, restart and resume steps by
		// reflection, in the order leaving the app and coming back would; the arguments fit those
		// methods' parameters.
		ReflectionHelpers.callInstanceMethod(mMain, "performPause");
		ReflectionHelpers.callInstanceMethod(mMain, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "home"));
		ReflectionHelpers.callInstanceMethod(mMain, "performRestart", ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(mMain, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		AppHarness.idle();
		// alice@localhost matches the first account, so no second account was created.
		assertEquals(1, AppHarness.controllers().accounts.getAccounts().size());
		// The form is looked up again and its fields are overwritten with bob's, which differ from
		// the first account.
		for (String[] field : new String[][] {{"Nickname_PrefKey", "Bob"}, {"UserName_PrefKey", "bob"},
				{"Password_PrefKey", "pw"}, {"Domain_PrefKey", "localhost"}})
			((EditTextPreference) form().findPreference(field[0])).setText(field[1]);
		back();
		// Back from a distinct account saves it, so there are two.
		assertEquals(2, AppHarness.controllers().accounts.getAccounts().size());

		// The tab bar follows the account list (More); the Phone tab shows the dialer with the account.
		ViewGroup tabBar = mMain.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout();
		// Child 4 of the tab bar is More, selected while the account list is shown; child 0 is the
		// Phone tab, clicked next.
		assertTrue(tabBar.getChildAt(4).findViewById(R.id.navigation_tab_button).isSelected());
		tabBar.getChildAt(0).findViewById(R.id.navigation_tab_button).performClick();
		AppHarness.idle();
		// mDialer is read by reflection from the screen now shown; its account name is the first
		// account's nickname, Alice.
		DialerScreenWrapper dialer = ReflectionHelpers.getField(details(), "mDialer");
		assertEquals("Alice", dialer.accountName.getText().toString());
	}

	/** Taps the preference's row, laid out; returns the list of the sub-screen it opens, each of its rows readable. */
	private static ListView open(ListView list, Preference preference) {
		// The row is built first because performItemClick needs its view and list position.
		View row = PreferencesTest.row(list, preference);
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppHarness.idle();
		// The sub-screen opens as a dialog; if it has no list, opened is null, the loop is skipped
		// and null is returned.
		ListView opened = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; opened != null && i < opened.getAdapter().getCount(); i++)
			PreferencesTest.row(opened, opened.getAdapter().getItem(i));
		return opened;
	}

	/**
	 * Scans the activity's fragments for the AccountDetailsFragment and returns it as a
	 * PreferenceFragment, or null when none is attached.
	 */
	private PreferenceFragment form() {
		for (android.app.Fragment f : mMain.getFragmentManager().getFragments())
			if (f instanceof AccountDetailsFragment)
				return (PreferenceFragment) f;
		return null;
	}

	/**
	 * The details container's screen changes with each navigation, so callers ask again after
	 * every step instead of keeping it.
	 */
	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Sends a full Back press, key down then key up, then runs pending UI work so the screen
	 * change has finished.
	 */
	private void back() {
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
	}

	/**
	 * getView with a null convertView builds a new row from the adapter's current data, not one of
	 * the list's drawn children.
	 */
	private static View row(BaseScreen screen, int position) {
		ListView list = (ListView) screen.getScreenLayout().findViewById(R.id.account_list_full_list);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * A text view that isn't VISIBLE reads as "", so a line that isn't shown compares as empty.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
