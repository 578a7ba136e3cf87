/*
 * Backs the directory (LDAP) search results list in the buddy tab. The adapter keeps no rows of
 * its own: every count, item and row view is fetched on demand from the LDAP contact UI
 * controller, which also receives the search string through initSearch. Tapping a row converts the
 * directory entry into a ContactFullInfo with a presence subscription for the primary account and
 * opens the LDAP contact view screen. The add-to-address-book menu item converts it the same way
 * and opens the LDAP edit screen. Both paths set the contact as the EBuddyScreen constant's param
 * before switching to the buddy tab, and controller failures are shown as long toasts and logged
 * rather than thrown.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;

public class LdapContactListScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
{
    private static final String LOG_TAG = "LdapContactListScreenListAdapter";
    
    /**
     * Only a menu item carrying this id triggers the add-to-address-book path in onMenuItemClick;
     * any other id is accepted and ignored.
     */
    private static final int MENU_ITEM_LDAP_CONTACT_ADD_TO_NATIVE_AB = 2;

    private ContactBuddyTab mBuddyListTab;
    private ILdapContactUICtrlEvents mLdapContactUIEvents;
    private ITabUICtrlEvents mTabUiCtrl;

    public LdapContactListScreenListAdapter(ContactBuddyTab buddyListTab)
    {
        mBuddyListTab = buddyListTab;
        // Both controller event interfaces are fetched once here from the main activity's UI
        // controller, so that controller must already exist when the adapter is built.
        mLdapContactUIEvents = LdapContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();
        mTabUiCtrl=TabUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();
    }

    @Override
    public int getCount() 
    {
        int lListSize=0;
        // A pending controller error takes priority over the size: it is shown as a toast and the
        // count stays 0, so the list renders empty for that pass instead of asking for the
        // directory size.
        String lErrMsg = mLdapContactUIEvents.getAndEraseErrorMessage();
        if(lErrMsg !=null )
        {
            CustomToast.makeText(mBuddyListTab.getMainAct(), lErrMsg, Toast.LENGTH_LONG).show();
        }
        else
        {
            try
            {
                // A failure reading the size is reported the same way and also leaves the count at
                // 0.
                lListSize=mLdapContactUIEvents.getDirectoryListSize();
            }
            catch(Exception e) 
            {
                CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG,"",e);
            }
        }
       
        return lListSize;
    }

    @Override
    public Object getItem(int position) {
        LdapContactDataObject lContact=null;
        try
        {
            // Returns null when the lookup throws, after showing the error, so callers of getItem
            // must handle a null item.
            lContact = mLdapContactUIEvents.getDirectoryContactItem(position);
            }   
        catch(Exception e) 
        {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG,"",e);
        }
        return lContact;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids of their own, so the position doubles as the id.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row when the list supplies one and only inflates the row layout
        // otherwise.
        if (view == null)
        {
            view = View.inflate(mBuddyListTab.getMainAct(), R.layout.ldap_contact_list_item, null);
        }
        try
        {
            LdapContactDataObject lContactItem = mLdapContactUIEvents.getDirectoryContactItem(position);
            
            if(lContactItem!=null)
            {
                TextView tvName = (TextView) view.findViewById(R.id.tv_contact_name);
                if(tvName!=null)
                {
                    String lName=null;
                    // With display order 2 the name is last name first, joined by a comma;
                    // otherwise it is first name then last, joined by a space. Blank or
                    // whitespace-only parts are skipped, so first "Ann" and last " Lee " give
                    // "Lee, Ann" or "Ann Lee", and a missing first name gives just "Lee".
                    if (Utils.mDisplayOrder == 2)
                    {
                        if (lContactItem.getLastName() != null && !lContactItem.getLastName().trim().equals(""))
                        {
                            lName = lContactItem.getLastName().trim();
                        }
                        if (lContactItem.getFirstName() != null && !lContactItem.getFirstName().trim().equals(""))
                        {
                            if (lName != null)
                            {
                                lName = lName + ", " + lContactItem.getFirstName().trim();
                            }
                            else
                            {
                                lName = lContactItem.getFirstName().trim();
                            }
                        }
                    }
                    else
                    {
                        if (lContactItem.getFirstName() != null && !lContactItem.getFirstName().trim().equals(""))
                        {
                            lName = lContactItem.getFirstName().trim();
                        }
                        if (lContactItem.getLastName() != null && !lContactItem.getLastName().trim().equals(""))
                        {
                            if (lName != null)
                            {
                                lName = lName + " " + lContactItem.getLastName().trim();
                            }
                            else
                            {
                                lName = lContactItem.getLastName().trim();
                            }
                        }
                    }
                    // Falls back to the directory display name only when neither first nor last
                    // name produced text.
                    if (lName == null || lName.equals(""))
                    {
                        lName = lContactItem.getDisplayName();
                    }
                    tvName.setText(lName);
                }
            }
            else
            {
                // The text is cleared for a null item because the view may be a recycled row still
                // showing another contact's name.
                TextView tvName = (TextView) view.findViewById(R.id.tv_contact_name);
                if (tvName != null)
                {
                    tvName.setText("");
                }
            }
        }
        catch(Exception e) 
        {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG,"",e);
            // Clearing on failure likewise keeps a recycled row from showing a stale name.
            TextView tvName = (TextView) view.findViewById(R.id.tv_contact_name);
            if (tvName != null)
            {
                tvName.setText("");
            }
        }
        
        return view;
    }

    @Override
    public void onItemClick(AdapterView< ? > adapter, View view, int position, long rowId)
    {
        try
        {
            LdapContactDataObject lContact = mLdapContactUIEvents.getDirectoryContactItem(position);
            ContactFullInfo fullContactInfo = LdapContactDataConversion.getDirectoryContactFullInfo(lContact);
            
            // The presence subscription is built from the contact's extension with domain under
            // the primary account, and the contact is tagged with that account's nickname before
            // being handed to the view screen.
            Account lAccount=mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            Presence lPresence = new Presence((fullContactInfo.getExtensionWithDomain()), lAccount);
            lPresence.setSubscription(true);

            fullContactInfo.setAccount(lAccount.getNickname());
            fullContactInfo.setPresence(lPresence);

            // The contact travels as the enum constant's param, so it is set before showScreen;
            // the target screen reads it back when shown, as LdapContactsViewScreen.showScreen
            // does with its own screen type.
            EBuddyScreen.eViewLdapContact.setParam(fullContactInfo);
            // The buddy tab is activated first so that getActiveTab returns it when the screen is
            // requested.
            mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
            mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eViewLdapContact.ordinal());
        }
        catch(Exception e) 
        {
            // Any exception in lookup, conversion or navigation ends here, leaving the current
            // screen shown and the error in a toast.
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG,"",e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
       
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        boolean lResult=true;
        try
        {
            // The menu info is cast to the adapter's context menu info to find the row; the
            // contact is looked up before the id is checked, so a lookup failure aborts the click
            // whatever the menu id.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            LdapContactDataObject lContact = mLdapContactUIEvents.getDirectoryContactItem(info.position);
            switch(item.getItemId())
            {
                case MENU_ITEM_LDAP_CONTACT_ADD_TO_NATIVE_AB:
                {
                    Log.e(LOG_TAG,"Add Ldap to Native");
                    ContactFullInfo lContactFullInfo = LdapContactDataConversion.getDirectoryContactFullInfo(lContact);
                    
                    Log.e(LOG_TAG,"Converted Ldap to Native");
                    
                    // Same hand-off as onItemClick, but to the LDAP edit screen and without
                    // attaching presence or an account.
                    EBuddyScreen.eLdapEditContact.setParam(lContactFullInfo);
                    mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
                    mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eLdapEditContact.ordinal());
                    
                    Log.e(LOG_TAG, "Ldap to Native done");
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        catch(ClassCastException e)
        {
            // Menu info of another type is logged and the click is reported as not handled by
            // returning false.
            Log.e(LOG_TAG, "Wrong bad menu item.", e);
            lResult = false;
        }
        catch (LdapException e)
        {
            // Directory errors are shown to the user; other runtime exceptions are not caught here
            // and propagate to the caller.
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "Add to native failed "+e.getMessage());
            lResult=false;
        } 
        return lResult;
    }
    
    /**
     * The search string goes straight to the controller; the adapter holds no results, so the list
     * only changes once the controller's size and items reflect the new search.
     */
    public void initSearch(String aSearchString)
    {
        mLdapContactUIEvents.setDirectorySearchString(aSearchString);
    }
}
