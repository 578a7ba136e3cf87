/*
 * Builds a single-choice dialog that lists the registered accounts, optionally filtered by account
 * type, with the primary account preselected. The constructor collects the accounts and creates
 * the dialog. After that, show, dismiss and the listener callbacks share mAlertDialog and
 * mbIsShown. Picking an item dismisses the dialog and passes that account's nickname to the
 * callback. If the constructor returns early (null context, null controller or no active
 * accounts), mAlertDialog stays null and both show and dismiss do nothing.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;

import java.util.List;

public class AccountChooserDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

	private final static String LOG_TAG = "AccountChooserDialog";
    private AlertDialog.Builder mAlertDialogBuilder;
    private AlertDialog mAlertDialog;
    /**
     * Parallel arrays: index i of the names holds the display name of mAccounts[i], so a clicked
     * list position maps straight to its account.
     */
    CharSequence mAccountsNames[];
    Account mAccounts[];
    IAccountsUiCtrlActions mAccountsController;
    private IAccountChooserDialogCallback mCallback;
    /**
     * Set by show and cleared by both onCancel and onDismiss, so it reads false after any way of
     * closing.
     */
    private boolean mbIsShown = false;

    public AccountChooserDialog(Activity context,
                                IAccountsUiCtrlActions accountsController,
                                EAccountType accountType,
                                IAccountChooserDialogCallback callback) {
        if (context == null) {
        	Log.e(LOG_TAG, "spedified context==null, application will crash!, context="+context);
            return;
        }
        if (accountsController == null) {
            Log.e(LOG_TAG, "Unable to load accounts - bad netlogincontroller");
            return;
        }
        mAccountsController = accountsController;
        mCallback = callback;
        List<Account> allaccounts;
        // A null type lists accounts of every type, and the active-account count below is asked
        // with the same value.
        if (accountType == null) {
            allaccounts = accountsController.getAccounts();    
        }
        else {
            allaccounts = accountsController.getAccounts(accountType);
        }
        int numberOfActive = mAccountsController.getNumberActiveAccounts(accountType);

        if (numberOfActive == 0) {
            Log.d(LOG_TAG, "No active accounts");
            return;
        }

        // Stays -1, which leaves no item checked, when the primary account is not among the
        // registered accounts.
        int defaultAccountIndex = -1;
        
        mAccounts = new Account[numberOfActive];
        mAccountsNames = new CharSequence[numberOfActive];        

        int i=0;
        // Only registered accounts are kept, packed from index 0 in the order getAccounts returns
        // them. For example, with A unregistered and B and C registered, B goes to 0 and C to 1.
        for (Account acc : allaccounts) {
            if (acc.getAccountStatus().isRegistered()) {
                mAccounts[i] = acc;
                mAccountsNames[i] = acc.getAccountName();
                if (acc.getId() == accountsController.getPrimaryAccount().getId()) {
                    defaultAccountIndex = i;
                }
                i++;
                
            }
        }

        mAlertDialogBuilder = new AlertDialog.Builder(context);
        mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.tAccChooserDialog));
        mAlertDialogBuilder.setIcon(R.drawable.icon);
        mAlertDialogBuilder.setSingleChoiceItems(mAccountsNames, 
                defaultAccountIndex, 
                this);
        
        mAlertDialogBuilder.setCancelable(true);
        
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.setOnCancelListener(this);
        mAlertDialog.setOnDismissListener(this);
	}

    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
            mbIsShown = true;
        }
    }
    
    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();    
        }
    }
    
    public boolean isShown() {
        return mbIsShown;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked list position, the same index used when filling mAccounts; the
        // callback gets the nickname, not the displayed name.
        mAlertDialog.dismiss();
        String accountNickname = mAccounts[which].getNickname();        
        if (mCallback != null) {
            mCallback.onAccountChosen(accountNickname);
        }
    }

    public void onCancel(DialogInterface dialog) {
        mbIsShown = false;
    }

    public void onDismiss(DialogInterface dialog) {
        mbIsShown = false;
    }
}
