/*
 * Shows directory search results from the Genband contact UI controller as list rows, turning each
 * entry into a display name, opening a contact detail screen on tap and offering "add as friend"
 * or "add to native address book" on long press. The adapter keeps no rows of its own; every count
 * and item is read by position through gbContactUIEvents, so the list follows that controller's
 * current directory list. initSearch passes a query string to the same controller. A
 * GenbandException is shown as a toast and logged, and the call then falls back to an empty or
 * null result instead of throwing.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;

public class GBDirectoryContactListScreenListAdapter extends BaseAdapter
	implements	AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
{
	private static final String LOG_TAG = "GBDirectoryContactListScreenListAdapter";
	private ContactBuddyTab mBuddyListTab;
	private ITabUICtrlEvents mTabUiCtrl;
	private IContactsUICtrlEvents mContactUIEvents;
	private IGenbandContactUICtrlEvents gbContactUIEvents;
	/**
	 * Menu ids are offset from Menu.FIRST; onMenuItemClick tells the two entries apart by these
	 * values.
	 */
	private static final int MENU_ITEM_GB_DIRECTORY_CONTACT_ADD = Menu.FIRST + 1;
	private static final int MENU_ITEM_GB_DIRECTORY_CONTACT_ADD_TO_NATIVE_AB = Menu.FIRST + 2;
	/**
	 * When false, the "add as friend" entry is left out of the context menu, and only the native
	 * address book entry can appear.
	 */
	private boolean mPabEnabled;
	
	public GBDirectoryContactListScreenListAdapter(ContactBuddyTab buddyListTab, boolean pabEnb)
	{
		mBuddyListTab = buddyListTab;
		mPabEnabled = pabEnb;
		// The controller event interfaces are fetched once here, so the main activity's UI
		// controller must already be set up when the adapter is built.
		gbContactUIEvents = mBuddyListTab.getMainAct().getUIController().getGenbandContactUICBase().getUICtrlEvents();
		mContactUIEvents = mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getUICtrlEvents();
		mTabUiCtrl = TabUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();

	}

	@Override
	public int getCount()
	{
		int nCount=0;
		// A pending error message is consumed before the size is read: it is toasted and the count
		// stays 0, so the list shows empty for that pass. Because the message is erased on read,
		// it is toasted only once.
		String errorString = gbContactUIEvents.getAndEraseErrorMessage();
		if (null != errorString)
		{
			CustomToast.makeText(mBuddyListTab.getMainAct(), errorString, Toast.LENGTH_LONG).show();
		}
		else
		{
			try {
				nCount = gbContactUIEvents.getDirectoryListSize();
			} catch (GenbandException e) {
				CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(LOG_TAG, "", e);
			}
		}
		return nCount;
	}

	@Override
	public Object getItem(int position)
	{
		Object retItem = null;
		try {
			retItem = gbContactUIEvents.getDirectoryContactItem(position);
		} catch (GenbandException e) {
			CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, "", e);
		}
		return retItem;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they do not stay stable when the directory list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			// A recycled row is reused as is, so every path below must overwrite the name text or
			// an old contact's name would remain.
			v = View.inflate(mBuddyListTab.getMainAct(), R.layout.gb_contact_list_item, null);
		}

		try {
			GenbandContactDataObject contactData = gbContactUIEvents.getDirectoryContactItem(position);
			// A null entry blanks the name so a recycled row does not show the previous contact.
			if (null == contactData)
			{
				TextView tvEmptyName = (TextView)v.findViewById(R.id.tv_contact_name);
				if (null != tvEmptyName)
					tvEmptyName.setText("");
				return v;
			}

			TextView tvContactName = (TextView)v.findViewById(R.id.tv_contact_name);
			if (null != tvContactName)
			{
				String nameStr = null;
				
				// 2: last name displayed first
				if(Utils.mDisplayOrder == 2) 
				{
					// Names that are null or only whitespace are skipped. For example, last
					// "Smith" and first "Ann" give "Smith, Ann"; with only a first name "Ann" the
					// result is just "Ann", with no comma.
					if (contactData.getLastName()!=null && !contactData.getLastName().trim().equals(""))
		                nameStr = contactData.getLastName().trim();
		            if (contactData.getFirstName()!=null && !contactData.getFirstName().trim().equals(""))
		            {
		                if(nameStr!=null)
		                    nameStr += ", " + contactData.getFirstName().trim();
		                else
		                    nameStr = contactData.getFirstName().trim();
		            }
				}
				else
				{
					// Any other display order puts the first name first, so "Ann" and "Smith" give
					// "Ann Smith".
					if (contactData.getFirstName()!=null && !contactData.getFirstName().trim().equals(""))
		                nameStr = contactData.getFirstName().trim();
		            if (contactData.getLastName()!=null && !contactData.getLastName().trim().equals(""))
		            {
		                if(nameStr!=null)
		                    nameStr += " " + contactData.getLastName().trim();
		                else
		                    nameStr = contactData.getLastName().trim();
		            }
				}
				
				// If both name parts are missing or blank, the entry's full name field is used.
				if(nameStr == null || nameStr.equals(""))
				{
					nameStr = contactData.getName();
				}
				
				tvContactName.setText(nameStr);
			}

		} catch (GenbandException e) {
			CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, "", e);
			// On failure the name is cleared so a recycled row does not keep stale text.
			TextView tvErrorName = (TextView)v.findViewById(R.id.tv_contact_name);
			if (null != tvErrorName)
				tvErrorName.setText("");
		}
		return v;
	}
	
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long rowId)
	{
			
		try {
			// The directory entry is converted to a ContactFullInfo and given a subscribing
			// Presence and the nickname of the primary account. It is then handed to the view
			// screen through the enum's parameter, which is set before the screen is shown.
			GenbandContactDataObject contactData = gbContactUIEvents.getDirectoryContactItem(position);
			ContactFullInfo gbContact = GenbandContactDataConversion.getFriendsContactFullInfo(contactData);
			Account lAccount = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase()
					.getUICtrlEvents().getPrimaryAccount();
			Presence tPres = new Presence(gbContact.getExtensionWithDomain(),lAccount);
			tPres.setSubscription(true);
			gbContact.setAccount(lAccount.getNickname());
			gbContact.setPresence(tPres);
			EBuddyScreen.eViewGbDirContact.setParam(gbContact);
			// The tab is switched first so that getActiveTab returns the buddy list tab, which
			// then shows the view screen.
			mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
			mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eViewGbDirContact.ordinal());
			
		} catch (GenbandException e) {
			CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, "", e);
		}
	}
	
	public void onCreateContextMenu(ContextMenu iMenu, View iView, ContextMenu.ContextMenuInfo iMenuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menu info that is not an adapter's gives no menu at all.
			info = (AdapterView.AdapterContextMenuInfo) iMenuInfo;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "Wrong bad menu info.", e);
			return;
		}
		GenbandContactDataObject contactData;
		try {
			contactData = gbContactUIEvents.getDirectoryContactItem(info.position);
		} catch (GenbandException e) {
			CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, "", e);
			return;
		}
		
		// The header shows the entry's mobile number, and that number is also the one checked
		// against local contacts.
		iMenu.setHeaderTitle(contactData.getMobile());
		
		// Entries are added only when the mobile number is not yet in local contacts; otherwise
		// the menu opens with just its header.
		boolean contactExist = mContactUIEvents.isNumberExistingInContacts(contactData.getMobile());
		if(contactExist == false)
		{
			if(mPabEnabled)
				iMenu.add(Menu.NONE, MENU_ITEM_GB_DIRECTORY_CONTACT_ADD, Menu.NONE, R.string.tAddAsFriend).setOnMenuItemClickListener(this);
			iMenu.add(Menu.NONE, MENU_ITEM_GB_DIRECTORY_CONTACT_ADD_TO_NATIVE_AB, Menu.NONE, R.string.tAddToNative).setOnMenuItemClickListener(this);
		}
		
	}

	public boolean onMenuItemClick(MenuItem iMenuItem)
	{
		boolean result = true;
		try 
		{
			// The entry is read again by the position stored in the menu info, so if the list
			// changed after the menu opened, the entry now at that position is used.
			AdapterView.AdapterContextMenuInfo info = 
					(AdapterView.AdapterContextMenuInfo) iMenuItem.getMenuInfo();
			GenbandContactDataObject contactData = gbContactUIEvents.getDirectoryContactItem(info.position);
			// An id not matched by either case does nothing, and true is still returned.
			switch (iMenuItem.getItemId()) 
			{
				case MENU_ITEM_GB_DIRECTORY_CONTACT_ADD:
					{
						ContactFullInfo gbContactAdd = GenbandContactDataConversion.getFriendsContactFullInfo(contactData);
						EBuddyScreen.eEditGBFriendScreen.setParam(gbContactAdd);
						mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
						mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eEditGBFriendScreen.ordinal());
					}
					break;
					
				case MENU_ITEM_GB_DIRECTORY_CONTACT_ADD_TO_NATIVE_AB:
					{
						ContactFullInfo gbNativeMenu = GenbandContactDataConversion.getFriendsContactFullInfo(contactData);
						EBuddyScreen.eGBEditContact.setParam(gbNativeMenu);
						mTabUiCtrl.setActiveTab(EBriaTab.eBuddyListTab, false);
						mTabUiCtrl.getActiveTab().showScreen(EBuddyScreen.eGBEditContact.ordinal());
					}
					break;
			}
			
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Wrong bad menu item.", e);
			// Returning false reports the selection as not handled.
			result = false;
		} catch (GenbandException e) 
		{
			CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, ".", e);
			result = false;
		}
		return result;
	}
	

	public void initSearch(String query) 
	{
		// This only stores the query in the controller; it does not call notifyDataSetChanged
		// itself.
		gbContactUIEvents.setDirectorySearchString(query);
	}
}
