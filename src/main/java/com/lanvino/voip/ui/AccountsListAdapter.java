/*
 * Backs the accounts list on the More tab: it takes the account list from the net-login UI
 * controller once, in the constructor, and draws each account as a row with an enable checkbox, a
 * nickname and a status icon. The same object is also the list's item-click, selection,
 * context-menu and checkbox-click listener. A row tap opens AccountDetailsAct in edit mode, a
 * checkbox tap toggles the account, and the long-press menu offers set-as-primary and delete. Each
 * action goes through the controller, after which notifyDataSetChanged redraws the rows from
 * mAccounts.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;

import java.util.ArrayList;

/**
 * This class is used to prepare Accounts list on "More" tab.
 * Helper class. 
 */
class AccountsListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, 
                                                               View.OnClickListener, View.OnCreateContextMenuListener, 
                                                               MenuItem.OnMenuItemClickListener {
    private INetLoginUIEvents mAccountsUiCtrl;
    /**
     * Obtained once from the controller; the count, the rows and every menu action index into this
     * list by position, so its order must match the ListView rows.
     */
    private ArrayList<IAccountReadOnly> mAccounts;
    /**
     * Set by onItemSelected and reset by onNothingSelected, where -1 means no row is selected.
     */
    private int mCurrentSelectedItem = -1;
    private MoreTab mMoreTab;

    public AccountsListAdapter(MoreTab moreTab) {
        mMoreTab = moreTab;
        mAccountsUiCtrl = mMoreTab.getMainAct().getUIController().getNetLoginUICBase().getUICtrlEvents();
        mAccounts = mAccountsUiCtrl.getAccounts();
    }
    
    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row position itself; handlers that need the account call
        // mAccounts.get(position) instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView supplies one and inflates a new row otherwise.
        View v = convertView;
        if(convertView == null)
            v = View.inflate(mMoreTab.getMainAct(), R.layout.more_accounts_list_item, null);
        
        IAccountReadOnly associatedAccount = mAccounts.get(position);
        // The account is stored as the row's tag so that onClick can find it from the checkbox
        // through the checkbox's parent view.
        v.setTag(associatedAccount);
        
        ImageView iv = (ImageView)v.findViewById(R.id.ivAccountEnabled__MoreAccountListItem);
        iv.setImageResource(associatedAccount.getAccountStatus().isEnabled()? R.drawable.check_box_selected : R.drawable.check_box_unselected);
        
        // v differs from convertView only when a row was just inflated, so each row view gets the
        // checkbox listener once; recycled rows already carry it.
        if(v != convertView)
            iv.setOnClickListener(this);
        
        TextView tv = (TextView)v.findViewById(R.id.tvAccountNickname_MoreAccountListItem);
        tv.setText(associatedAccount.getNickname());
        
        ImageView ivAccountStatus = (ImageView)v.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
        // The status icon depends on both the status and whether the account is primary.
        ivAccountStatus.setImageResource(associatedAccount.getAccountStatus().getIconResId(associatedAccount.isPrimary()));
        
        return v;
    }

   
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mCurrentSelectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        mCurrentSelectedItem = -1;
        notifyDataSetChanged();
    }   

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The edit action is set, and the account is attached to the eEdit constant, before the
        // activity is launched, so both are in place when the details screen starts.
        mAccountsUiCtrl.setAccountAction(INetLoginUIEvents.EAccountAction.eEdit);
        INetLoginUIEvents.EAccountAction.eEdit.setAccount(mAccounts.get(position));
        _launchAccountDetailsActivity();        
    }

    @Override
    public void onClick(View v) {
        // Assumes the checkbox is a direct child of the row view that getView tagged; a row
        // without a tag would give a null account here.
        View parentView = (View)v.getParent();
        IAccountReadOnly associatedAccount = (IAccountReadOnly)parentView.getTag();

        EAccountStatus eAccountStatus = associatedAccount.getAccountStatus();
        // Only eDisabled counts as off; every other status value is sent to disableAccount.
        if(eAccountStatus == EAccountStatus.eDisabled) {
            mAccountsUiCtrl.enableAccount(associatedAccount);
            notifyDataSetChanged();
        }
        else {
            mAccountsUiCtrl.disableAccount(associatedAccount);
            notifyDataSetChanged();
        }
                
        // Reads the status again after the controller call so that the checkbox image shows the
        // new state at once, without waiting for the list redraw.
        ImageView iv = (ImageView)v;
        iv.setImageResource(associatedAccount.getAccountStatus().isEnabled()? R.drawable.check_box_selected : R.drawable.check_box_unselected);
    } 
    
    private void _launchAccountDetailsActivity() {
        Intent accountIntent = new Intent().setClass(mMoreTab.getMainAct(), AccountDetailsAct.class);
        mMoreTab.getMainAct().startActivity(accountIntent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        IAccountReadOnly account = mAccounts.get(adaptContextMenuInfo.position);
        
        // Set-as-primary is offered only for an enabled account that is not primary; delete is
        // offered for every account.
        if(account.isEnabled() && !account.isPrimary())
            menu.add(0, R.id.miSetPrimaryAccount, 0, R.string.tSetAsPrimaryAccount).setOnMenuItemClickListener(this);
        
        menu.add(0, R.id.miDeleteAccount, 0, R.string.tDeleteAccount).setOnMenuItemClickListener(this);
   }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        
        // Each menu item carries its own menu info, so the row position is read from it here
        // rather than kept from onCreateContextMenu.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        int itemIndex = adapterContextMenuInfo.position; 
        IAccountReadOnly account = mAccounts.get(itemIndex);
        
        switch (menuItem.getItemId()) {
            case R.id.miDeleteAccount:
                mAccountsUiCtrl.removeAccount(account);
                handled = true;
                break;
                
            case R.id.miSetPrimaryAccount:
                mAccountsUiCtrl.setPrimaryAccount(account);
                notifyDataSetChanged();
                handled = true;
                break;
                
            default:
                // handled stays false for an unknown id, so the click is reported as not consumed.
                Log.e("UI", "Unexpected context menu item clicked !");
        }//switch (menuItem.getItemId())

        return handled;
    }   
}
