package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * Chooses accounts from the account list.
 */
public interface IAccountsFilter {

	boolean pass(Account account);

	/**
	 * Registered accounts of any type.
	 */
	IAccountsFilter ACTIVE = new IAccountsFilter() {
		@Override
		public boolean pass(Account account) {
			return account.getAccountStatus().isRegistered();
		}
	};

	/**
	 * Registered SIP accounts.
	 */
	IAccountsFilter ACTIVE_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(Account account) {
			return account.getType() == EAccountType.Sip && account.getAccountStatus().isRegistered();
		}
	};

	/**
	 * Enabled SIP accounts, registered or not.
	 */
	IAccountsFilter ENABLED_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(Account account) {
			return account.getType() == EAccountType.Sip && account.isEnabled();
		}
	};
}
