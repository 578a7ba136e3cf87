/*
 * Runs the store build without marking it bought, adds an account through the real screens, and
 * tries to enable it. The account stays Disabled and a dialog shows the licence message. A
 * connected Wi-Fi network is set first so that the failure to register comes only from the
 * licence.
 */
package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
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
import com.lanvino.voip.ui.settings.accounts.AccountDetailsFragment;
import com.lanvino.voip.ui.settings.accounts.AccountListScreen;
import com.lanvino.voip.ui.settings.screen.MainMoreScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Unlicensed store build (the store answers "not bought"): the More screen is shown and an account does not register. */
@RunWith(RobolectricTestRunner.class)
public class UnlicensedStoreBuildTest {

	private MainActivity mMain;

	@Test
	public void accountIsNotRegisteredAndLicenceMessageIsShown() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mMain = (MainActivity) AppHarness.start();
		// No purchase is set up, so the base licence comes from the store type and the app opens
		// on the More screen.
		assertEquals(EBaseLicenseType.eAndroidMarket, LicenseUtil.getAppBaseLicenseType());
		assertTrue("shown: " + details(), details() instanceof MainMoreScreen);

		// The first item of the More list leads to the account list, where the empty-list add
		// button opens the account type list.
		ListView more = (ListView) details().getScreenLayout().findViewById(R.id.settings_screen_list);
		more.performItemClick(null, 0, 0);
		AppHarness.idle();
		details().getScreenLayout().findViewById(R.id.account_list_no_accounts_add).performClick();
		AppHarness.idle();
		((ListView) details().getScreenLayout().findViewById(R.id.lvMainMore)).performItemClick(null, 0, 0);
		AppHarness.idle();
		// The form is found among the activity's fragments; if there were more than one, the last
		// wins.
		AccountDetailsFragment form = null;
		for (android.app.Fragment f : mMain.getFragmentManager().getFragments())
			if (f instanceof AccountDetailsFragment)
				form = (AccountDetailsFragment) f;
		// Fields are set through their preference keys, as if typed into the form.
		for (String[] field : new String[][] {{"Nickname_PrefKey", "Bob"}, {"UserName_PrefKey", "bob"},
				{"Password_PrefKey", "pw"}, {"Domain_PrefKey", "localhost"}})
			((EditTextPreference) form.findPreference(field[0])).setText(field[1]);
		// Two back presses leave the form and the type list and return to the account list. The
		// new account exists after this.
		back();
		back();
		assertTrue("shown: " + details(), details() instanceof AccountListScreen);
		Account account = AppHarness.controllers().accounts.getAccounts().get(0);
		assertEquals(EAccountStatus.Disabled, account.getAccountStatus());

		ListView list = (ListView) details().getScreenLayout().findViewById(R.id.account_list_full_list);
		// The adapter builds row 0 on its own, and clicking its enable icon tries to enable the
		// account.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		AppHarness.idle();
		// The account stays Disabled, and the newest dialog must be showing with the
		// licence-failed text.
		assertEquals(EAccountStatus.Disabled, account.getAccountStatus());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString()
				.contains(mMain.getString(R.string.tLicenseVerificationDidNotPass)));
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void back() {
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
	}

	/**
	 * Collects the text of every shown TextView under the view, depth first, one per line.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown())
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
