/*
 * One running app goes through the account rules in order, and each step depends on the accounts
 * left by the steps before it. The store build is marked as bought and a connected Wi-Fi network
 * is set before start, so an enabled account can actually register.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rules an account must pass to be added and registered (licensed store build): mandatory fields, unique user/domain, the account limit. */
@RunWith(RobolectricTestRunner.class)
public class AccountsCtrlRulesTest {

	private MainActivity mMain;

	@Test
	public void accountsBreakingTheRulesAreRefused() throws Exception {
		// The licence has to be settled before the app starts, or account enabling would be
		// refused for the licence instead of the rule under test.
		AppHarness.storeBought();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mMain = (MainActivity) AppHarness.start();
		IAccountsUiCtrlActions accounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();

		// Creation succeeds even with an empty password, but the account stays Disabled despite
		// auto-enable. It is looked up under its user@domain form, since the template sets no
		// nickname.
		assertEquals(EAccountResult.Success, accounts.createAccount(template("Carol", "carol", "")));
		Account noPassword = accounts.getAccount("carol@localhost");
		assertEquals(EAccountStatus.Disabled, noPassword.getAccountStatus());
		EAccountResult result = accounts.enableAccount(noPassword);
		// The error text names the password field, so the user sees which field is missing.
		assertEquals(EAccountResult.EmptyMandatoryField, result);
		assertTrue(result.getErrorMessage(), result.getErrorMessage().contains(mMain.getString(R.string.tPassword)));

		// With empty SIP passwords allowed, the same account now enables. Idling lets registration
		// finish before the status is checked.
		AppHarness.controllers().settings.set(ESetting.AllowEmptySIPPassword, true);
		assertEquals(EAccountResult.Success, accounts.enableAccount(noPassword));
		AppHarness.idle();
		assertEquals(EAccountStatus.Registered, noPassword.getAccountStatus());

		// With no nickname set, a second account for carol@localhost clashes with the first on
		// nickname.
		assertEquals(EAccountResult.DuplicateNickname, accounts.createAccount(template("Carol 2", "carol", "pw")));
		AccTemplate sameUser = template("Carol 3", "carol", "pw");
		sameUser.set(EAccSetting.Nickname, "carol-again");
		// An explicit nickname gets past the nickname check, but enabling is refused because carol
		// at localhost is already registered.
		assertEquals(EAccountResult.Success, accounts.createAccount(sameUser));
		assertEquals(EAccountStatus.Disabled, accounts.getAccount("carol-again").getAccountStatus());
		assertEquals(EAccountResult.NotUniqueUserDomain, accounts.enableAccount(accounts.getAccount("carol-again")));

		// Two accounts exist at this point (carol and carol-again), so a limit of 2 refuses a
		// third.
		AppHarness.controllers().settings.set(ESetting.MaxAccounts, 2);
		assertEquals(EAccountResult.MaxAccountsReached, accounts.createAccount(template("Dave", "dave", "pw")));
	}

	private AccTemplate template(String name, String user, String password) {
		// Copies the first branded account template, so every test account gets the same defaults
		// apart from these four fields.
		AccTemplate template = new AccTemplate(mMain.getUIController().getSettingsUICBase().getUICtrlEvents().getAccountTemplates().get(0));
		template.set(EAccSetting.AccountName, name);
		template.set(EAccSetting.UserName, user);
		template.set(EAccSetting.Domain, "localhost");
		template.set(EAccSetting.Password, password);
		template.setAutoEnable(true);
		return template;
	}
}
