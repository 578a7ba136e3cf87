/*
 * Narrows the SIP accounts from the accounts controller to those with IM presence on, a non-empty
 * domain and a current registration. It then reports the choice to an optional observer. The
 * dialog controller shows and dismisses the list, and the click handler maps the tapped row back
 * to mAccounts by index. Each call to show rebuilds mAccounts, and dismiss acts only on the dialog
 * built by the most recent show that needed one.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IAccountSelectedObserver;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a SIP account for presence. With none the observer gets null, with exactly one it gets
 * that account without a dialog, and with more the user picks from a list; cancelling the list
 * tells the observer so.
 */
public class SelectAccountDialog
{
	////
	// Own members
	////
	private IAccountsUiCtrlActions mAccountsCtrl;
	private IDialogUiCtrlActions mDialogCtrl;
	private MainActivity   mContext;
	private IAccountSelectedObserver mObserver;
	private List<Account> mAccounts;
	private AlertDialog mDialog;

	public SelectAccountDialog(MainActivity aContext, IAccountSelectedObserver aObserver) {
		mContext      = aContext;
		mAccountsCtrl = aContext.getUIController().getAccountsUICBase().getUICtrlEvents();
		mDialogCtrl   = aContext.getUIController().getDialogUICBase().getUICtrlEvents();
		mObserver = aObserver;
	}

	public void show()
	{
		List<Account> accounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		// A fresh list on every call; the item click handler reads this field, so it must match
		// the choices array built below.
		mAccounts = new ArrayList<Account>();
		// Select only registered accounts with presence supported and a domain set
		for (Account acc : accounts){
			if (acc.getBool(EAccSetting.IsIMPresence)
					&& !TextUtils.isEmpty(acc.getStr(EAccSetting.Domain))
					&& acc.isRegistered())
				mAccounts.add(acc);
		}
		// With no observer, each of the three outcomes is ignored.
		if(mAccounts.size() == 0)
		{
			if(mObserver != null)
				mObserver.onAccountSelected(null);
		}
		else if (mAccounts.size() == 1)
		{
			if (mObserver != null)
				mObserver.onAccountSelected(mAccounts.get(0));	
		}
		else
		{
	        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        builder.setTitle(mContext.getResources().getString(com.google.android.gms.R.string.tAccount));
	        // choices[i] and mAccounts.get(i) share the same order, so the tapped index selects
	        // the matching account.
	        String[] choices = new String[mAccounts.size()];
	        for (int i = 0; i < mAccounts.size(); ++i) {
	        	String accName = mAccounts.get(i).getStr(EAccSetting.AccountName);
	        	if (TextUtils.isEmpty(accName)) {
		        	accName = mAccounts.get(i).getStr(EAccSetting.UserName) + "@" + mAccounts.get(i).getStr(EAccSetting.Domain);
	        	}
	        	choices[i] = accName;
	        }
	        builder.setItems(choices, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {            	
	            	if(mObserver != null)
	    				mObserver.onAccountSelected(mAccounts.get(item));
	            }
	        });
	        // Back or a tap outside cancels the dialog; choosing an item reports through the click
	        // handler instead and does not reach this listener.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	if(mObserver != null)
	            		mObserver.onAccountSelectionCanceled();
	            }
	        });
	        mDialog = builder.create();
	        mDialogCtrl.show(mDialog);
		}
	}

	public void dismiss()
	{
		// Does nothing when show built no dialog (zero or one eligible account) or when the dialog
		// is already closed.
		if (mDialog != null && mDialog.isShowing())
			mDialogCtrl.dismiss(mDialog);
	}
}
