package com.lanvino.voip.ui.contacts.genband;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.contacts.wrappers.EditContactNumberItemWrapper;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter uses for displaying phone number type and user input field in view.
 */
public class GBFriendEditAdapter {
	private static final String LOG_TAG = "GBFriendEditAdapter";
	private LayoutInflater mInflater;
	private Context mMainAct;
	private ViewGroup mContainer;
	private LinearLayout mSinglePhoneItem;
	private EditContactNumberItemWrapper mItem;
	private Hashtable<Integer, PhoneNumber> _data;

	/**
	 * Constructor
	 * 
	 * @param aMainAct
	 *            - the activity (MainActivity, or the tab generation's MainAct)
	 * @param aContainer
	 *            - A ViewGroup that includes views of displayed items
	 */
	public GBFriendEditAdapter(Context aMainAct, ViewGroup aContainer) {
		mMainAct = aMainAct;
		mContainer = aContainer;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Keyed by phone subtype, so each subtype holds one number and a later number of the same
		// subtype overwrites it.
		_data = new Hashtable<Integer, PhoneNumber>(6);
		createEmptyNumbers();
	}

	/**
	 * Feed adapter with the data to display
	 * 
	 * @param aData
	 *            - An ArrayList<PhoneNumber> that contains all phone numbers
	 */
	public void assignData(ArrayList<PhoneNumber> aData) {

		// Resets the fixed slots to empty first. Entries with other subtypes left from an earlier
		// call are kept.
		createEmptyNumbers();
		if (!aData.isEmpty()) {
			for (PhoneNumber tPhoneNumber : aData) {
				addNumber(tPhoneNumber.getSubType(), tPhoneNumber.getNumber());
				if (!_data.containsKey(tPhoneNumber.getSubType())) {
					Log.e(LOG_TAG, "Error for PhoneType.Subtype(" + tPhoneNumber.getSubType() + ") - this CAN'T happen!");
				}
			}
		}
		redraw();
	}

	public ArrayList<PhoneNumber> getPhoneList() {
		return new ArrayList<PhoneNumber>(_data.values());
	}

	public void redraw() {
		// The container is rebuilt each time, and each row gets a new watcher bound to its
		// subtype.
		mContainer.removeAllViews();

		// Row order follows the Hashtable's iteration order, not the order in which
		// createEmptyNumbers adds the slots.
		for (PhoneNumber tPhone : _data.values()) {
			// Load layout from XML file
			mSinglePhoneItem = (LinearLayout) mInflater.inflate(R.layout.contacts_edit_item, null);

			mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);

			if ((tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) && (tPhone.getSubType() == 5))
				mItem.getPhoneType().setText(com.google.android.gms.R.string.tFax2);
			else
				mItem.getPhoneType().setText(tPhone.getSubTypeString());

			mItem.getNumber().setText(tPhone.getNumber());
			mItem.getNumber().setTag(tPhone.getSubType());
			mItem.getNumber().addTextChangedListener(new CustomTextWatcher(tPhone.getSubType()));

			// The set of slots is fixed, so rows cannot be deleted.
			mItem.getDeleteButton().setVisibility(View.GONE);

			mContainer.addView(mSinglePhoneItem);
		}
	}

	private void createEmptyNumbers() {
		String lsEmptyString = "";

		addNumber(-999, lsEmptyString);
		addNumber(3, lsEmptyString);
		addNumber(1, lsEmptyString);
		addNumber(2, lsEmptyString);
		addNumber(6, lsEmptyString);
		addNumber(5, lsEmptyString); // Fax #

	}

	/**
	 * Add a number to the list
	 * 
	 * @param aPhoneType
	 *            - int, type of the number
	 * @param aPhoneNumber
	 *            - String, that contains the number
	 */
	private void addNumber(int aPhoneType, String aPhoneNumber) {
		// An existing entry is updated in place, so lists already returned by getPhoneList see the
		// change.
		if (_data.containsKey(aPhoneType)) {
			_data.get(aPhoneType).setNumber(aPhoneNumber);
		} else {
			PhoneNumber lPhone = new PhoneNumber();
			lPhone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			lPhone.setSubType(aPhoneType);
			lPhone.setNumber(aPhoneNumber);
			_data.put(aPhoneType, lPhone);
		}
	}

	/**
	 * aSubType is a subtype key, not a row index, and must already be in the map.
	 */
	private synchronized void updateData(int aSubType, String aNewNumber) {
		PhoneNumber lPhoneNumber = _data.get(aSubType);
		lPhoneNumber.setNumber(aNewNumber);
	}

	class CustomTextWatcher implements TextWatcher {
		private int mSubType;
		private String mOldNumber;
		private String mNewNumber;

		public CustomTextWatcher(int aSubType) {
			mSubType = aSubType;
			mOldNumber = null;
			mNewNumber = null;
		}

		public void afterTextChanged(Editable s) {
			// The new text comes from onTextChanged, which runs before this. The stored number
			// changes only when that text differs from the text before the edit.
			if (!mNewNumber.equals(mOldNumber))
				updateData(mSubType, mNewNumber);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mOldNumber = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNewNumber = s.toString();
		}
	}
}
