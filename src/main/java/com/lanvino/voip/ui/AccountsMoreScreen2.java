/*
 * Builds the second-level accounts screen of the More tab from two layouts that are inflated once.
 * One is a list wired to an AccountsListAdapter that handles its clicks, selection and context
 * menu; the other is an empty-state view with its own add-account button. showScreen chooses
 * between them by whether the controller currently reports any accounts. The screen attaches
 * itself as a net-login observer in the constructor and detaches in onDestroyUI, so those two
 * calls must pair; any account status change asks the More tab to show this screen again.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIObserver;

/**
 * This class represents accounts screen on More tab in second level.
 *
 */
class AccountsMoreScreen2 extends MoreScreen implements View.OnClickListener, INetLoginUIObserver {

    private AccountsListAdapter mListAdapter;
    private INetLoginUIEvents mAccountsUiCtrl;
    private ViewGroup mInflatedEmptyView;
    private ListView mListView;
    private ViewGroup mInflatedView;
    
    /**
     * Both layouts are inflated once here and reused on every showScreen; each has a button with
     * id btnAddAccount, and the same onClick serves both.
     */
    AccountsMoreScreen2(MoreTab moreTab) {
        super(moreTab);
        mInflatedView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_accounts2, null);
        mListView = (ListView)mInflatedView.findViewById(R.id.lvAccounts);
        Button btnAddAccount = (Button)mInflatedView.findViewById(R.id.btnAddAccount);
        btnAddAccount.setOnClickListener(this);
        
        mAccountsUiCtrl = mMoreTab.getMainAct().getUIController().getNetLoginUICBase().getUICtrlEvents();
        // Observer callbacks arrive from this point until onDestroyUI detaches the screen.
        mMoreTab.getMainAct().getUIController().getNetLoginUICBase().getObservable().attachObserver(this);
        mListAdapter = new AccountsListAdapter(mMoreTab);
        mListView.setAdapter(mListAdapter);
        // The adapter is all three list listeners, so selection, tap and long-press handling live
        // in one object.
        mListView.setOnItemSelectedListener(mListAdapter);
        mListView.setOnItemClickListener(mListAdapter);
        mListView.setOnCreateContextMenuListener(mListAdapter);
        
        
        //empty screen creation
        mInflatedEmptyView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_accounts_empty_screen, null);
        Button btnAddAccount2 = (Button)mInflatedEmptyView.findViewById(R.id.btnAddAccount);
        btnAddAccount2.setOnClickListener(this); 
        TextView tvCloud = (TextView)mInflatedEmptyView.findViewById(R.id.tvCloud_AccountsEmptyScreen);
        // The empty-state message is formatted with the localized add-account label as its
        // argument.
        tvCloud.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts,LocalString.getStr(R.string.tAddAccount)));
        // end of empty screen creation
    }

    @Override
    public EMoreScreen getScreenType() {
        return EMoreScreen.eAccounts2;
    }

    @Override
    public void refresh() {
    }

    
    @Override
    public void showScreen() {
        // Checks the controller's current list on every show; for example, after the last account
        // is deleted, the next show adds the empty view instead of the list.
        if(mAccountsUiCtrl.getAccounts().isEmpty()) {
            mMoreTab.getFrameLayout().addView(mInflatedEmptyView);
        }
        else {
            // Redraws the rows before attaching the list, so that changes made while the screen
            // was hidden appear.
            mListAdapter.notifyDataSetChanged();        
            mMoreTab.getFrameLayout().addView(mInflatedView);
        }
    }

    @Override
    public void onDestroyUI() {
        mMoreTab.getMainAct().getUIController().getNetLoginUICBase().getObservable().detachObserver(this);
    }
    
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnAddAccount) {
            int accountsCnt = mAccountsUiCtrl.getAccounts().size();
            // The limit comes from an integer resource; with a limit of 5 and 5 accounts, 5 >= 5,
            // so the toast shows and no activity is started.
            int maxAccountCnt = mMoreTab.getMainAct().getResources().getInteger(R.integer.maxNumOfAccounts);
            if( accountsCnt>= maxAccountCnt ) {
                Log.d("UI", "max accounts number == " + maxAccountCnt);
                Toast.makeText(mMoreTab.getMainAct(), 
                               String.format(LocalString.getStr(R.string.tNotPossibleToAddAccount), maxAccountCnt), 
                               Toast.LENGTH_LONG).show();
                return;
            }
            
            // Sets the create-new action before launching; unlike the edit path in the adapter, no
            // account is attached.
            mAccountsUiCtrl.setAccountAction(INetLoginUIEvents.EAccountAction.eCreateNew);
            _launchAccountDetailsActivity();        
            return;
        }                                
        // Reached for any view other than an add-account button.
        Log.e("unexpected button pressed on Accounts screen");        
    }
    
    private void _launchAccountDetailsActivity() {
        Intent accountIntent = new Intent().setClass(mMoreTab.getMainAct(), AccountDetailsAct.class);
        mMoreTab.getMainAct().startActivity(accountIntent);
    }

    @Override
    public void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {        
        Log.d("AccountsMoreScreen2", "onAccountStatusChanged(), accountNickname=" + account.getNickname() + " status=" + account.getAccountStatus());
        // Re-shows this screen for a status change of any account, so the list-or-empty choice and
        // the rows are redone from the current accounts.
        mMoreTab.showMoreScreen(EMoreScreen.eAccounts2);              
    }

    @Override
    public void onNetworkLoginStateChanged(INetLoginUIEvents.ENetworkLoginUIState newState, String msg) {        
    }

    @Override
    public void onPrimaryAccountChanged(IAccountReadOnly newPrimaryAccount) {
    }
    
}
