/*
 * Shows the contacts from a cursor in a list dialog and passes the chosen one, with the number
 * given at construction, to a callback. The constructor builds the list adapter and shows either
 * the list or an empty-state text. A click on a row reads the contact id from the tag on that
 * row's name view. It then loads the contact's data through the contact UI controller events and
 * wraps it in a ContactFullInfo for the callback.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.contacts.wrappers.ContactTabScreenItemWrapper;

/**
 * Dialog for selection&adding to existing contact.
 *
 */
public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener {
	private final static String LOG_TAG = "ContactsAddToExisting";
	private IContactsAddToExistingCallback mCallback;
	private IContactsUICtrlEvents mContactUIEvents;
	private ContactTabScreenListAdapter mAdapter;
	/**
	 * Handed back unchanged to the callback together with the selected contact.
	 */
	private String mNumber; 
	
	/**
	 * Constructor.
	 */
	public ContactsAddToExisting(Context aContext, MainAct aMainActivity, Cursor aCursor, IContactsAddToExistingCallback aCallback, String aNumber) {
		super(aContext);
		mCallback = aCallback;
		// Resolved once here and used in onItemClick to look up the selected contact's data by id.
		mContactUIEvents = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mNumber = aNumber;
		//obtain adapter from aCursor
		try {
			mAdapter = new ContactTabScreenListAdapter(aMainActivity, aCursor);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #07");
			// Any adapter failure aborts construction, so the dialog never exists without an
			// adapter.
			throw new RuntimeException(e);
		}
		//setup gui
		setTitle(R.string.updateExistingLogContactDetails);
		// setContentView must come before the findViewById calls below, which look up views in
		// this layout.
		setContentView(R.layout.contacts_list);
		
		ListView loListiew = (ListView)findViewById(R.id.lv_cl_list);
		loListiew.setOnItemClickListener(this);
		loListiew.setAdapter(mAdapter);
		
		TextView loTextView = (TextView)findViewById(R.id.tv_cl_empty);
		// Checked only here, at construction, so later cursor changes do not switch between the
		// list and the empty text.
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
		// The id comes from the tag on the clicked row's name view, not from aId or aPosition.
		ContactTabScreenItemWrapper loItem = new ContactTabScreenItemWrapper(aView);
		if (loItem.getContactName()!=null) {
			String lsId = loItem.getContactName().getTag().toString();
			int liId = -1;
			try {
				liId = Integer.parseInt(lsId);
			} catch (Exception e) {
				// tag is not a numeric id; liId stays -1
			}
			// A non-numeric tag leaves -1 and, like 0, selects nothing; a tag of "42" gives id 42
			// and reaches the callback.
			if (liId > 0) {
				ContactData lContact = mContactUIEvents.getContactData(liId);
				ContactFullInfo lContactFullInfo = new ContactFullInfo(lContact);
				mCallback.onExistingContactSelected(lContactFullInfo, mNumber);
			}
		}
		// Runs after every click, so the dialog closes even when no contact was passed on.
		dismiss();
	}
	
}
