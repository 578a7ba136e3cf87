package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Account changes as the accounts UI controller passes them to screens.
 */
public interface IAccountsUiCtrlObserver {
	void onAccountStatusChanged(Account account);

	void onAccountsChanged(AccountsChangeInfo info);

	void onPrimaryAccountChanged(Account primaryAccount);

	void onAccountVMNumberChanged(VoiceMail voiceMail);
}
