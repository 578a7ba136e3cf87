package com.lanvino.common.controller.accounts;

/**
 * Status and list changes of the accounts an IAccountsProvider hands out.
 */
public interface IAccountsProviderObserver {
	void onAccountStatusChanged(Account account);

	void onAccountsChanged(AccountsChangeInfo info);
}
