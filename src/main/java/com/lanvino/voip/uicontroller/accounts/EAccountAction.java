package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * What the account details screen is opened for: a new account (from the template set on the
 * constant) or editing an existing one. The template lives on the shared enum constant.
 */
public enum EAccountAction {
	eCreateNew,
	eEdit;

	private AccTemplate mAccTemplate;
	private Account mAccount;

	/**
	 * The account to edit.
	 */
	public Account getAccount() {
		return mAccount;
	}

	public void setAccount(Account account) {
		mAccount = account;
	}

	public AccTemplate getAccountTemplate() {
		return mAccTemplate;
	}

	public void setAccTemplate(AccTemplate template) {
		mAccTemplate = template;
	}
}
