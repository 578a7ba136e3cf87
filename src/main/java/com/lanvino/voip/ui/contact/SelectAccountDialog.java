package com.lanvino.voip.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a SIP account for presence. With none the observer gets null, with exactly one it gets
 * that account without a dialog, and with more the user picks from a list.
 */
class SelectAccountDialog
{
	////
	// Own members
	////
	private IAccountsUiCtrlActions mAccountsCtrl;
	private IDialogUiCtrlActions mDialogCtrl;
	private Activity   mContext;
	private IAccountSelectedObserver mObserver;
	
	private List<Account> mAccounts;
	
	
	public SelectAccountDialog(Activity aContext, IAccountsUiCtrlActions aAccountsUiCtrl, IDialogUiCtrlActions aDialogUiCtrl, IAccountSelectedObserver aObserver) {
		mContext      = aContext;
		mAccountsCtrl = aAccountsUiCtrl;
		mDialogCtrl   = aDialogUiCtrl;
		mObserver = aObserver;
	}

	public void show()
	{
		List<Account> accounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		// The list is rebuilt on each show(). The dialog's click index maps into it because
		// choices[] is filled in the same order.
		mAccounts = new ArrayList<Account>();
		// Select only registered accounts with presence supported and a domain set
		for (Account acc : accounts){
			if (acc.getIsIMPresence() 
					&& !TextUtils.isEmpty(acc.getDomain())
					&& acc.isRegistered())
				mAccounts.add(acc);
		}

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
	        builder.setTitle(mContext.getResources().getString(R.string.tAccount));
	        String[] choices = new String[mAccounts.size()];
	        for (int i = 0; i < mAccounts.size(); ++i) {
	        	String accName = mAccounts.get(i).getAccountName();
	        	if (TextUtils.isEmpty(accName)) {
		        	// Fallback label is user@domain. The domain is never empty here because of the
		        	// filter above.
		        	accName = mAccounts.get(i).getUserName() + "@" + mAccounts.get(i).getDomain();
	        	}
	        	choices[i] = accName;
	        }
	        builder.setItems(choices, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {            	
	            	if(mObserver != null)
	    				mObserver.onAccountSelected(mAccounts.get(item));
	            }
	        });
	        AlertDialog d = builder.create();
	        // With several accounts the observer is called only when an item is clicked. It is not
	        // called if the dialog is dismissed.
	        mDialogCtrl.show(d);
		}
	}
}
