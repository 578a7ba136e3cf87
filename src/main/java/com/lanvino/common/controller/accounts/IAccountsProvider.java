package com.lanvino.common.controller.accounts;

import java.util.List;

/**
 * Read-only view of the accounts, for pickers that follow account changes.
 */
public interface IAccountsProvider {
	List<Account> getAccounts(IAccountsFilter filter);

	void attachObserver(IAccountsProviderObserver observer);

	void detachObserver(IAccountsProviderObserver observer);
}
