/*
 * Backs the BW contact ListView, reading the count and the rows from the BW contact UI controller,
 * which also holds the current search filter. Tapping a row opens a one-option dialog that places
 * a call to the contact's number. Long-pressing offers to add the contact to the device contacts
 * when its number is non-empty and not already stored. initSearch pushes a new filter string to
 * the controller and then tells the list to reload.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.contacts.ContactsHelper;

import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

public class BWContactListScreenListAdapter 
	extends BaseAdapter
	implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	private final static String LOG_TAG = "BWContactListScreenListAdapter";

	/**
	 * Id of the add-to-contacts context menu item.
	 */
	private static final int 
		MENU_ITEM_BWCONTACT_ADD = 2;

	private ContactBuddyTab mBuddyListTab;
	private IBWContactUICtrlEvents bwContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;

	public BWContactListScreenListAdapter(ContactBuddyTab aBuddyListTab) {
		mBuddyListTab = aBuddyListTab;
		//Ui controller objects
		bwContactUIEvents = BWContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents(); 
		mContactUIEvents = mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getUICtrlEvents();
	}

	public int getCount() {
		return bwContactUIEvents.getListSize();  
	}

	public Object getItem(int position) {
		return bwContactUIEvents.getContactItem(position);
	}

	/**
	 * Positions double as ids, so after a filter change the same id can refer to a different
	 * contact.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String loBWContactName = "";
		View lcvListItem = convertView;

		// Recycled rows are reused; when no item exists at the position, the row is returned
		// without its text being set.
		if (lcvListItem ==null) {
			lcvListItem = View.inflate(mBuddyListTab.getMainAct(), R.layout.bw_contact_list_item, null);
		}
		
		BWContactDataObject bwContactDataObject = bwContactUIEvents.getContactItem(position);
		
		if (bwContactDataObject != null) {
			TextView tvContactName = (TextView) lcvListItem.findViewById(R.id.tv_contact_name);
			if (tvContactName != null) {
				// Name is shown as first name, a space, then last name, the same format used for
				// the dialog title and for the added contact.
				loBWContactName = bwContactDataObject.getFirstName()+" "+bwContactDataObject.getLastName();
				tvContactName.setText(loBWContactName);		
				
			}
		} 
		return lcvListItem;
	}

	public void onItemClick(AdapterView<?> aAdapter, View aV, int aPosition, long aArrgs) {
		final BWContactDataObject bwContactDataObject = bwContactUIEvents.getContactItem(aPosition);		
		String bwContactName = bwContactDataObject.getFirstName()+" "+bwContactDataObject.getLastName();
		
		final CharSequence options[] = new CharSequence[1];
		// The single dialog entry is a localized call label formatted with "SIP", a newline and
		// the number; choosing it passes that number to makeCall.
		options[0]=LocalString.getStr(R.string.tPhoneTypeCall, "SIP\n   "+bwContactDataObject.getNumber());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mBuddyListTab.getMainAct());
		
		builder.setTitle(bwContactName);
		builder.setIcon(R.drawable.globe);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				makeCall(bwContactDataObject.getNumber());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void makeCall(String number) {
		IUIController ui = mBuddyListTab.getMainAct().getUIController();
		// Starts the call through the phone UI controller, with an empty string as the second
		// argument.
		ui.getPhoneUICBase().getUICtrlEvents().call(number, "");
	}

	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adpaterContextMenuInfo;
		// Menu info that is not adapter menu info fails the cast; the error is logged and no menu
		// is built.
		try {
			adpaterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e) {
			Log.e(LOG_TAG, "Wrong bad menu info.", e);
			return;
		}
		BWContactDataObject bwContactDataObject = bwContactUIEvents.getContactItem(adpaterContextMenuInfo.position);
		menu.setHeaderTitle(bwContactDataObject.getNumber());

		// Example: if the number is already in the device contacts, or is null or empty, no item
		// is added and the menu shows only the number as its header.
		boolean loContactExist = mContactUIEvents.isNumberExistingInContacts(bwContactDataObject.getNumber());
		if(!loContactExist){
			if ((bwContactDataObject.getNumber() != null) && (bwContactDataObject.getNumber().length() != 0 )) {
				menu.add(0, MENU_ITEM_BWCONTACT_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
			}	
		}		
	}

	public boolean onMenuItemClick(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo adpaterContextMenuInfo;
		try {
			adpaterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		}
		catch (ClassCastException e) {
			Log.e(LOG_TAG, "Wrong bad menu item.", e);
			return false;
		}
		// The contact is looked up again by position, so the menu acts on whatever item sits at
		// that position when clicked; returning true marks the click as handled.
		BWContactDataObject bwContactDataObject = bwContactUIEvents.getContactItem(adpaterContextMenuInfo.position);
    	ContactsHelper.addFullContact(mBuddyListTab.getMainAct(), bwContactDataObject.getNumber(),bwContactDataObject.getFirstName()+" "+bwContactDataObject.getLastName());
		return true;
	}

	public void initSearch(String aToSearch) {
		bwContactUIEvents.setSearchString(aToSearch);
		// notifyDataSetChanged makes the ListView call getCount and getView again against the
		// controller's filtered list.
		notifyDataSetChanged();
	}

}
