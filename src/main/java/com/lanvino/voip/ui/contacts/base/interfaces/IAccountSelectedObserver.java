package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.accounts.Account;

public interface IAccountSelectedObserver {

	/** The chosen account; null when no account can be chosen. */
	void onAccountSelected(Account account);

	void onAccountSelectionCanceled();
}
