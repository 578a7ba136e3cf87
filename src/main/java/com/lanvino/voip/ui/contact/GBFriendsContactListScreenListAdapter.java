/*
 * Presents friend contacts held by the controller behind gbContactUIEvents as a list. The adapter
 * keeps no list of its own: the count, items and rows are fetched by position, together with the
 * showAllFriendsContacts flag, on every call. Taps and context-menu choices look up the same
 * contact, branch on its type (ePab, eXmpp, or anything else, which is matched to a local
 * address-book contact by number), store data as a parameter on an EBuddyScreen value and show
 * that screen. Changing the search string or the flag calls notifyDataSetChanged so the list
 * queries again. Each GenbandException is shown as a long toast and logged.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;

/**
 * One object acts as the adapter, the row click listener, the context-menu builder and the click
 * handler for every menu item it adds, because each item is registered with
 * setOnMenuItemClickListener(this).
 */
public class GBFriendsContactListScreenListAdapter extends BaseAdapter implements OnItemClickListener, OnCreateContextMenuListener, OnMenuItemClickListener {

    private static final String LOG_TAG = "GBFriendsContactListScreenListAdapter";

    /**
     * Ids for the context-menu items, all added in group 0 and matched by the switch in
     * onMenuItemClick, so the three values must stay distinct.
     */
    private static final int MENU_ITEM_GB_CONTACT_VIEW = 2;
    private static final int MENU_ITEM_GB_CONTACT_EDIT = 3;
    private static final int MENU_ITEM_GB_CONTACT_DELETE = 4;

    /**
     * Passed to every controller lookup so that count, rows, taps and menus all use the same
     * filtered list; it starts as true.
     */
    private boolean showAllFriendsContacts = true;

    private ContactBuddyTab mBuddyListTab;
    private IGenbandContactUICtrlEvents gbContactUIEvents;
    private IContactsUICtrlEvents mContactUIEvents;
    private IBuddyUICtrlEvents mBuddyUIEvents;
    private ITabUICtrlEvents mTabUiCtrl;

    /**
     * Needs buddyListTab's main activity and its UI controller to be ready, since every controller
     * event interface is fetched once here and reused afterwards.
     */
    public GBFriendsContactListScreenListAdapter(ContactBuddyTab buddyListTab) {

        mBuddyListTab = buddyListTab;

        gbContactUIEvents = mBuddyListTab.getMainAct().getUIController().getGenbandContactUICBase().getUICtrlEvents();
        mContactUIEvents = mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getUICtrlEvents();
        mBuddyUIEvents = mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents();
        mTabUiCtrl = TabUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();
    }

    @Override
    public int getCount() {

        // Any error message the controller has pending is shown as a toast whenever the list view
        // asks for the count.
        String errorMessage = gbContactUIEvents.getAndEraseErrorMessage();
        if (errorMessage != null) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), errorMessage, Toast.LENGTH_LONG).show();
        }

        // Stays 0 when the lookup throws, so the list shows as empty instead of failing.
        int size = 0;
        try {
            size = gbContactUIEvents.getListSize(showAllFriendsContacts);
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "", e);
        }

        return size;
    }

    @Override
    public Object getItem(int position) {

        // Returns null when the controller throws.
        GenbandContactDataObject contactData = null;
        try {
            contactData = gbContactUIEvents.getContactItem(position, showAllFriendsContacts);
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "", e);
        }
        return contactData;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it names a different contact after a re-sort, a new
        // search or a change of the show-all flag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; otherwise a new row is inflated with no parent.
        View v = convertView;
        if (v == null) {
            v = View.inflate(mBuddyListTab.getMainAct(), R.layout.gb_contact_list_item, null);
        }

        try {

            GenbandContactDataObject genbandContactDataObject = gbContactUIEvents.getContactItem(position, showAllFriendsContacts);
            // When no contact is found, only the name text is cleared, so a recycled row never
            // shows the previous contact's name.
            if (genbandContactDataObject != null) {

                TextView tvContactName = (TextView) v.findViewById(R.id.tv_contact_name);

                // First and last names count only when they are non-blank after trimming. With
                // first "Ann" and last "Lee", display order 2 gives "Lee, Ann" and any other order
                // gives "Ann Lee". When only one of the two is present, it is shown alone.
                String nameStr = null;
                if (Utils.mDisplayOrder == 2) {
                    if (genbandContactDataObject.getLastName() != null && !genbandContactDataObject.getLastName().trim().equals("")) {
                        nameStr = genbandContactDataObject.getLastName().trim();
                    }
                    if (genbandContactDataObject.getFirstName() != null && !genbandContactDataObject.getFirstName().trim().equals("")) {
                        if (nameStr != null) {
                            nameStr = nameStr + ", " + genbandContactDataObject.getFirstName().trim();
                        } else {
                            nameStr = genbandContactDataObject.getFirstName().trim();
                        }
                    }
                } else {
                    if (genbandContactDataObject.getFirstName() != null && !genbandContactDataObject.getFirstName().trim().equals("")) {
                        nameStr = genbandContactDataObject.getFirstName().trim();
                    }
                    if (genbandContactDataObject.getLastName() != null && !genbandContactDataObject.getLastName().trim().equals("")) {
                        if (nameStr != null) {
                            nameStr = nameStr + " " + genbandContactDataObject.getLastName().trim();
                        } else {
                            nameStr = genbandContactDataObject.getLastName().trim();
                        }
                    }
                }

                // When both name parts are blank, the contact's plain name is shown instead.
                if (nameStr == null || nameStr.equals("")) {
                    nameStr = genbandContactDataObject.getName();
                }

                if (tvContactName != null) {
                    tvContactName.setText(nameStr);
                }

                // Presence is shown only for a buddy whose presence is non-null. Every other case
                // hides both views, so a recycled row cannot keep the icon of an earlier contact.
                ImageView ivPresenceStatus = (ImageView) v.findViewById(R.id.iv_presence_status);
                TextView tvPresenceStatusText = (TextView) v.findViewById(R.id.tv_contact_pres_status);

                if (genbandContactDataObject.isBuddy()) {

                    ivPresenceStatus.setVisibility(View.VISIBLE);
                    tvPresenceStatusText.setVisibility(View.VISIBLE);

                    if (genbandContactDataObject.getPresence() != null) {
                        ivPresenceStatus.setImageResource(genbandContactDataObject.getPresence().getStatus().getIconResourceId());
                        tvPresenceStatusText.setText(genbandContactDataObject.getPresence().getStatus().getString() + " ");
                    } else {
                        ivPresenceStatus.setVisibility(View.GONE);
                        tvPresenceStatusText.setVisibility(View.GONE);
                    }
                } else {
                    ivPresenceStatus.setVisibility(View.GONE);
                    tvPresenceStatusText.setVisibility(View.GONE);
                }
            } else {
                ((TextView) v.findViewById(R.id.tv_contact_name)).setText("");
            }
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "", e);
        }
        return v;
    }

    /**
     * Builds the name for the detail screens from the trimmed first and last names, followed by "
     * | " and the plain name when that is non-empty. For example, first "Ann", last null and name
     * "ann01" give "Ann | ann01". Blank parts give the plain name alone. Only onItemClick calls
     * this; the View menu item skips it.
     */
    private void adaptDisplayName(GenbandContactDataObject genbandContactDataObject, ContactFullInfo contactData) {

        // Missing name parts count as empty so "null" never shows up in the display name
        String firstName = genbandContactDataObject.getFirstName() != null ? genbandContactDataObject.getFirstName() : "";
        String lastName = genbandContactDataObject.getLastName() != null ? genbandContactDataObject.getLastName() : "";
        String displayName = (firstName + " " + lastName).trim();
        if (displayName == null || displayName.equals("")) {
            displayName = genbandContactDataObject.getName();
        } else {
            if (genbandContactDataObject.getName() != null && !genbandContactDataObject.getName().equals("")) {
                displayName = displayName + " | " + genbandContactDataObject.getName();
            }
        }

        contactData.setDisplayName(displayName);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
        try {

            // The tapped contact is found again by position, using the same flag that built the
            // rows.
            GenbandContactDataObject genbandContactDataObject = gbContactUIEvents.getContactItem(position, showAllFriendsContacts);

            // A contact of type ePab is converted into full contact info and set as the parameter
            // of eViewGbFriend. The buddy-list tab is then made active and asked to show that
            // screen by its ordinal, unless no active tab is returned.
            if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {

                ContactFullInfo contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);
                adaptDisplayName(genbandContactDataObject, contactData);

                EBuddyScreen.eViewGbFriend.setParam(contactData);

                mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);

                TabBase2 loTabBase = mTabUiCtrl.getActiveTab();
                if (loTabBase != null) {
                    loTabBase.showScreen(EBuddyScreen.eViewGbFriend.ordinal());
                }
            } else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp) {

                // A contact of type eXmpp becomes an XmppBuddy and is shown on this adapter's own
                // tab, without switching tabs.
                XmppBuddy xmppBuddy = GenbandContactDataConversion.getXmppBuddy(genbandContactDataObject);
                EBuddyScreen.eGBViewVCard.setParam(xmppBuddy);
                mBuddyListTab.showScreen(EBuddyScreen.eGBViewVCard);
            } else {
                // Any other type opens only when the local address book has a contact with the
                // friend's primary number, that is, when the id is above 0. Otherwise the tap does
                // nothing. Each call to getLocalContactId is a separate lookup.
                if (getLocalContactId(genbandContactDataObject) > 0) {

                    ContactFullInfo contactData = mContactUIEvents.getFullContactData(getLocalContactId(genbandContactDataObject));
                    adaptDisplayName(genbandContactDataObject, contactData);
                    EBuddyScreen.eGBViewContact.setParam(contactData);
                    // Records the friends list as the parent screen of the contact view.
                    EBuddyScreen.eGBViewContact.setCurrentParentScreenType(EBuddyScreen.eGBFriendsContactListScreen);

                    mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);

                    TabBase2 loTabBase = mTabUiCtrl.getActiveTab();
                    if (loTabBase != null) {
                        loTabBase.showScreen(EBuddyScreen.eGBViewContact.ordinal());
                    }
                }
            }
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "", e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        Log.d(LOG_TAG, "Creating friends context menu: started");
        // Menu info that is not adapter menu info is logged, and no menu is built.
        AdapterContextMenuInfo info;
        try {
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Wrong bad menu info.", e);
            return;
        }

        GenbandContactDataObject genbandContactDataObject = null;
        try {
            // When the lookup throws, no header or items are added.
            genbandContactDataObject = gbContactUIEvents.getContactItem(info.position, showAllFriendsContacts);
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "", e);
            return;
        }

        menu.setHeaderTitle(R.string.cl_context_header);

        // An eXmpp contact gets View and Delete. Any other contact gets View, Edit and Delete only
        // when its mobile number is not found in the local contacts; otherwise the menu has only
        // its header. The check uses getMobile, while the actions use getPrimaryContact.
        if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp) {

            menu.add(0, MENU_ITEM_GB_CONTACT_VIEW, 0, R.string.cl_context_view).setOnMenuItemClickListener(this);
            menu.add(0, MENU_ITEM_GB_CONTACT_DELETE, 0, R.string.cl_context_delete).setOnMenuItemClickListener(this);
        } else {

            boolean contactExist = mContactUIEvents.isNumberExistingInContacts(genbandContactDataObject.getMobile());

            if (!contactExist) {
                Log.d(LOG_TAG, "Creating friends context menu: contact number doesn't exist.");

                menu.add(0, MENU_ITEM_GB_CONTACT_VIEW, 0, R.string.cl_context_view).setOnMenuItemClickListener(this);
                menu.add(0, MENU_ITEM_GB_CONTACT_EDIT, 0, R.string.cl_context_edit).setOnMenuItemClickListener(this);
                menu.add(0, MENU_ITEM_GB_CONTACT_DELETE, 0, R.string.cl_context_delete).setOnMenuItemClickListener(this);
            }
        }

        Log.d(LOG_TAG, "Creating friends context menu: finished");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Log.d(LOG_TAG, "Menu item clicked on friends context menu: started");

        // A recognised or unrecognised item id both return true; false comes only from the two
        // catch blocks.
        boolean result = true;
        try {
            // The position comes from the menu info that was attached when the menu was built, and
            // the contact is looked up again here.
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

            GenbandContactDataObject genbandContactDataObject = gbContactUIEvents.getContactItem(info.position, showAllFriendsContacts);

            switch (item.getItemId()) {
            // Follows the same branches as onItemClick, but does not rewrite the display name.
            case MENU_ITEM_GB_CONTACT_VIEW:

                if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {
                    ContactFullInfo contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);

                    EBuddyScreen.eViewGbFriend.setParam(contactData);

                    mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
                    mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eViewGbFriend.ordinal());
                } else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp) {

                    XmppBuddy xmppBuddy = GenbandContactDataConversion.getXmppBuddy(genbandContactDataObject);
                    EBuddyScreen.eGBViewVCard.setParam(xmppBuddy);
                    mBuddyListTab.showScreen(EBuddyScreen.eGBViewVCard);
                } else {
                    if (getLocalContactId(genbandContactDataObject) > 0) {
                        ContactFullInfo contactData = mContactUIEvents.getFullContactData(getLocalContactId(genbandContactDataObject));

                        EBuddyScreen.eGBViewContact.setParam(contactData);
                        EBuddyScreen.eGBViewContact.setCurrentParentScreenType(EBuddyScreen.eGBFriendsContactListScreen);

                        mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
                        mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eGBViewContact.ordinal());
                    }
                }
                break;
            // ePab contacts open the friend edit screen. Every other type, including eXmpp, goes
            // to the local contact editor, but the menu only adds Edit for contacts that are not
            // eXmpp.
            case MENU_ITEM_GB_CONTACT_EDIT:

                if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {
                    ContactFullInfo contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);

                    EBuddyScreen.eEditGBFriendScreen.setParam(contactData);

                    mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
                    mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eEditGBFriendScreen.ordinal());
                } else {

                    if (getLocalContactId(genbandContactDataObject) > 0) {
                        ContactFullInfo contactData = mContactUIEvents.getFullContactData(getLocalContactId(genbandContactDataObject));

                        EBuddyScreen.eGBEditContact.setParam(contactData);
                        EBuddyScreen.eGBEditContact.setCurrentParentScreenType(EBuddyScreen.eGBFriendsContactListScreen);

                        mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
                        mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eGBEditContact.ordinal());
                    }
                }
                break;
            // ePab entries are deleted through the address-book service, with no refresh called
            // here. eXmpp buddies are removed by account id and primary contact. Any other type
            // first has its local extension deleted, and is then removed by primary contact alone.
            // The last two branches refresh the list.
            case MENU_ITEM_GB_CONTACT_DELETE:

                if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {

                    gbContactUIEvents.deleteAddressBookEntryService(genbandContactDataObject);
                } else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp) {

                    mBuddyUIEvents.removeBuddy(genbandContactDataObject.getAccountId(), genbandContactDataObject.getPrimaryContact());
                    notifyDataSetChanged();
                } else {

                    deleteExtension(getLocalContactId(genbandContactDataObject));
                    mBuddyUIEvents.removeBuddy(genbandContactDataObject.getPrimaryContact());
                    notifyDataSetChanged();
                }
                break;
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Wrong bad menu item.", e);
            return false;
        } catch (GenbandException e) {
            CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, ".", e);
            return false;
        }

        Log.d(LOG_TAG, "Menu item clicked on friends context menu: finished");
        return result;
    }

    /**
     * Opens a database helper for this single delete and closes it right after.
     */
    private void deleteExtension(int contactId) {

        ContactsDB loContactsDB = new ContactsDB(mBuddyListTab.getMainAct());
        loContactsDB.deleteExtension(contactId);
        loContactsDB.close();
    }

    /**
     * The search string is stored in the controller, not in the adapter.
     */
    public String getSearchString() {
        return gbContactUIEvents.getFriendsSearchString();
    }

    /**
     * The controller keeps the new query, and the refresh makes the list ask for the filtered
     * count and rows again.
     */
    public void initSearch(String query) {
        gbContactUIEvents.setFriendsSearchString(query);
        notifyDataSetChanged();
    }

    public boolean isShowAllFriendsContacts() {
        return showAllFriendsContacts;
    }

    /**
     * The refresh makes getCount and getView query again with the new flag.
     */
    public void setShowAllFriendsContacts(boolean showAllFriendsContacts) {
        this.showAllFriendsContacts = showAllFriendsContacts;
        notifyDataSetChanged();
    }

    /**
     * Only the controller's order changes; nothing here calls notifyDataSetChanged.
     */
    public void reSortFriendsForDisplay() {
        gbContactUIEvents.reSortFriends();
    }

    /**
     * Passes the question on to the controller unchanged.
     */
    public boolean isFirstLoadingFriends() {
        return gbContactUIEvents.isFirstLoadingFriends();
    }

    /** The id of the address book contact with the friend's number, or -1 when there is none. */
    private int getLocalContactId(GenbandContactDataObject friend) {
        // The match uses the friend's primary contact, not the mobile number checked in
        // onCreateContextMenu.
        return mContactUIEvents.getContactIdByNumber(friend.getPrimaryContact());
    }
}
