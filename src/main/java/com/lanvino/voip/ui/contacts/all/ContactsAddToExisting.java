package com.lanvino.voip.ui.contacts.all;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

/**
 * Dialog for selection&adding to existing contact.
 *
 */
public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener {
	private IContactsAddToExistingCallback mCallback;
	private IContactsUICtrlEvents mContactUIEvents;
	private ContactTabScreenListAdapter mAdapter;
	private String mNumber; 
	
	/**
	 * Constructor.
	 */
	public ContactsAddToExisting(MainActivity aMainActivity, IContactsAddToExistingCallback aCallback, String aNumber, int aTheme) {
		super(aMainActivity, aTheme);
		mCallback = aCallback;
		mContactUIEvents = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mNumber = aNumber;
		mAdapter = new ContactTabScreenListAdapter(aMainActivity);
		
		//setup gui
		setTitle(com.google.android.gms.R.string.updateExistingLogContactDetails);
		setContentView(R.layout.contacts_list);
		ListView loListiew = (ListView)findViewById(R.id.lv_cl_list);
		loListiew.setOnItemClickListener(this);
		loListiew.setAdapter(mAdapter);
		TextView loTextView = (TextView)findViewById(R.id.tv_cl_empty);
		// An empty contact list shows the empty-text view in place of the list.
		if (mAdapter.getCount() == 0) {
			loListiew.setVisibility(View.GONE);
			loTextView.setVisibility(View.VISIBLE);
		} else {
			loListiew.setVisibility(View.VISIBLE);
			loTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * callback from contacts list, 
	 * do what you want with selected contact
	 * and dismiss dialog
	 */
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
		ContactData lContact = (ContactData) mAdapter.getItem(aPosition);
		// Only stored contacts are passed on, though the dialog still closes.
		if (lContact != null && lContact.getId() > 0) {
			ContactFullInfo lContactFullInfo = mContactUIEvents.getFullContactData(lContact.getId());
			if (lContactFullInfo != null)
				mCallback.onExistingContactSelected(lContactFullInfo, mNumber);
		}
		// Runs on every click, whether or not a contact was passed on, so any row selection ends
		// the dialog.
		dismiss();
	}
}
