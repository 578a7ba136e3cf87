/*
 * Wraps a single-choice AlertDialog over the accounts the provider returns for the filter. The
 * list is fetched once in the constructor and kept, so each row position maps straight to an index
 * in it, and a row click hands the matching Account to the observer.
 */
package com.lanvino.voip.ui.dialogs.accountselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.LocalString;
import com.google.android.gms.R;

import java.util.List;

/**
 * Lets the user pick one of the accounts the filter lets through, e.g. the account to place a
 * call with. The given account starts selected.
 */
public class AccountSelectDialog implements DialogInterface.OnClickListener {

	private final AlertDialog mDialog;
	private final List<Account> mAccounts;
	private final IAccountSelectDialogObserver mObserver;

	public AccountSelectDialog(Activity activity, IAccountsProvider accountsProvider, IAccountsFilter filter,
			Account selectedAccount, IAccountSelectDialogObserver observer) {
		mObserver = observer;
		mAccounts = accountsProvider.getAccounts(filter);
		CharSequence[] names = new CharSequence[mAccounts.size()];
		// Stays -1, which leaves no row checked, when selectedAccount is null or no listed account
		// has its id.
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			Account account = mAccounts.get(i);
			names[i] = account.getStr(EAccSetting.AccountName);
			if (selectedAccount != null && account.getId() == selectedAccount.getId()) {
				checked = i;
			}
		}
		// Cancel has no listener, so it only closes the dialog. A row click does not close it;
		// closing is left to callers through dismiss().
		mDialog = new AlertDialog.Builder(activity).setTitle(LocalString.getStr(R.string.tAccChooserDialog))
				.setSingleChoiceItems(names, checked, this).setNegativeButton(LocalString.getStr(R.string.tCancel), null)
				.create();
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked row's position. It is a valid index because names was built from
		// mAccounts in the same order.
		mObserver.onAccountSelected(this, mAccounts.get(which));
	}
}
