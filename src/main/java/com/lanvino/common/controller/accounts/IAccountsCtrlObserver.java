package com.lanvino.common.controller.accounts;

/**
 * Changes of the accounts, reported by the accounts controller.
 */
public interface IAccountsCtrlObserver {
	void onAccountStatusChanged(Account account);

	void onAccountsChanged(AccountsChangeInfo info);

	void onPrimaryAccountChanged(Account primaryAccount);

	void onAccountVMNumberChanged(VoiceMail voiceMail);
}
