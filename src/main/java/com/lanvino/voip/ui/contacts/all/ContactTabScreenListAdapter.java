/*
 * Backs a dialog list of local contacts, copied from the contacts controller into mContacts. That
 * list is what getCount, getItem and getView read. filterContacts and
 * filterContactsForAddToExisting both run doFiltering and then point mContacts at the filtered
 * result, so a later narrower query searches the already filtered rows. refreshData reloads the
 * full list from the controller.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.wrappers.ContactTabScreenItemWrapper;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactTabScreenListAdapter extends BaseAdapter {

	private IContactsUICtrlEvents mContactsUiCtrl;
	private MainActivity mMainActivity;
	private LayoutInflater mInflater;
	/**
	 * The rows currently shown; filtering replaces this reference with mFilteredList.
	 */
	private List<ContactData> mContacts;
	private Drawable mDefaultPhoto;
	private ArrayList<ContactData> mFilteredList;
	/**
	 * Last filter applied; doFiltering uses it to decide whether a new query can narrow the
	 * current rows instead of reloading.
	 */
	private String mFilterString = "";


	public ContactTabScreenListAdapter(MainActivity aMainActivity) {
		mMainActivity = aMainActivity;

		mContactsUiCtrl = mMainActivity
				.getUIController().getContactsUICBase().getUICtrlEvents();

		mInflater = (LayoutInflater) aMainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefaultPhoto = mMainActivity.getResources().getDrawable(
				R.drawable.default_avatar);

		mContacts = new ArrayList<ContactData>();
		Collection<ContactData> aCollection = mContactsUiCtrl.getContacts();
		if (aCollection != null) {
			mContacts.addAll(aCollection);
		}
	}

	/**
	 * Clears in place without notifying the list view.
	 */
	public void emptyList() {
		mContacts.clear();
	}

	/**
	 * Both views are tagged with the contact id. A name with a space puts its first token in the
	 * first-name view and the remaining tokens in the last-name view; a name without a space fills
	 * only the first-name view. A blank part hides its view, and a null name changes nothing but
	 * the tags.
	 */
	private void changeGuiForFirstLastName(final TextView firstNameTV,
			final TextView lastNameTV, final String displayName, final int id) {

		if ((firstNameTV != null) && (lastNameTV != null)) {
			firstNameTV.setTag(id);
			lastNameTV.setTag(id);

			if (displayName != null) {
				if (displayName.contains(" ")) {

					String firstName = "";
					String lastName = "";
					String[] array = displayName.trim().split(" ");

					firstName = array[0].trim();
					for (int i = 1; i < array.length; i++) {
						lastName = lastName + array[i].trim();
					}

					if (firstName.trim().isEmpty()) {
						firstNameTV.setVisibility(View.GONE);
					} else {
						firstNameTV.setText(firstName.trim());
						firstNameTV.setVisibility(View.VISIBLE);
					}

					if (lastName.trim().isEmpty()) {
						lastNameTV.setVisibility(View.GONE);
					} else {
						lastNameTV.setText(lastName.trim());
						lastNameTV.setVisibility(View.VISIBLE);
					}

				} else {
					lastNameTV.setVisibility(View.GONE);

					if (displayName.trim().isEmpty()) {
						firstNameTV.setVisibility(View.GONE);

					} else {

						firstNameTV.setText(displayName.trim());
						firstNameTV.setVisibility(View.VISIBLE);
					}

				}
			}
		}
	}
	
	public void filterContacts(String aFilterString){
		doFiltering(aFilterString);
		mContacts = mFilteredList;
		notifyDataSetChanged();
	}
	
	public void filterContactsForAddToExisting(String aFilterString){
		doFiltering(aFilterString);
		refreshDataForAddToExisting(mFilteredList);
	}
	
	private void doFiltering(String aFilterString) {
		mFilteredList = new ArrayList<ContactData>();
		
		
		// A null or blank query, or one that does not extend the previous query, reloads all
		// contacts. Example: after "jo", the query "joh" searches the current rows, but "j"
		// reloads first.
		if(aFilterString == null
			|| aFilterString.trim().isEmpty()
			|| !aFilterString.startsWith(mFilterString)){
			mContacts.clear();
			mContacts.addAll(mContactsUiCtrl.getContacts());
		}
		
		
		if (aFilterString != null && !aFilterString.trim().isEmpty()) {
			// Case-insensitive substring match on the display name; contacts with no display name
			// never match.
			for (ContactData contactElement : mContacts) {

				if (contactElement.getDisplayName() != null
						&& contactElement.getDisplayName().toLowerCase()
								.contains(aFilterString.toLowerCase())) {
					mFilteredList.add(contactElement);
				}

			}
		} else {
			// A blank query matches every contact from the controller.
			mFilteredList.addAll(mContactsUiCtrl.getContacts());
		}

		

		if (aFilterString == null) {
			mFilterString = "";
		} else {
			mFilterString = aFilterString;
		}
	}

	@Override
	public int getCount() {
		if (mContacts != null) {
			return mContacts.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (mContacts != null) {
			return mContacts.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not contact ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String name = null;

		View v = convertView;
		ContactTabScreenItemWrapper buddyWrapper;
		// Rows are recycled: a new row is inflated and its wrapper stored as the tag, and a reused
		// row gets its wrapper back from the tag.
		if (v == null) {
			v = mInflater.inflate(R.layout.contacts_list_item_in_dialog, null);
			buddyWrapper = new ContactTabScreenItemWrapper(v);
			v.setTag(buddyWrapper);
		} else {
			buddyWrapper = (ContactTabScreenItemWrapper) v.getTag();
		}

		ContactData aContact = mContacts.get(position);

		// Before Honeycomb the name is built from first and last names. With display order 2,
		// first "Ann" and last "Lee" give "Lee, Ann"; any other order gives "Ann Lee". If both
		// names are blank, the display name is used.
		if (!Utils.isCompatible(VERSION_CODES.HONEYCOMB)) {
			if (Utils.mDisplayOrder == 2) {
				if (aContact.getLastName() != null
						&& !aContact.getLastName().trim().equals("")) {
					name = aContact.getLastName().trim();
				}

				if (aContact.getFirstName() != null
						&& !aContact.getFirstName().trim().equals("")) {
					if (name != null) {
						name = name + ", " + aContact.getFirstName().trim();
					} else {
						name = aContact.getFirstName().trim();
					}
				}

			} else {
				if (aContact.getFirstName() != null
						&& !aContact.getFirstName().trim().equals("")) {
					name = aContact.getFirstName().trim();
				}

				if (aContact.getLastName() != null
						&& !aContact.getLastName().trim().equals("")) {
					if (name != null) {
						name = name + " " + aContact.getLastName().trim();
					} else {
						name = aContact.getLastName().trim();
					}
				}

			}

			if (name == null) {
				name = aContact.getDisplayName();
			}


		} else {
			name = aContact.getDisplayName();
		}

		changeGuiForFirstLastName(buddyWrapper.getContactFirstName(),
				buddyWrapper.getContactLastName(), name, aContact.getId());

		Bitmap photoBmp = aContact.getPhoto();

		if (photoBmp != null) {

			buddyWrapper.getContactImage().setImageBitmap(photoBmp);
		} else {
			buddyWrapper.getContactImage().setImageDrawable(mDefaultPhoto);
		}

		// Settings are looked up for every row, so a presence setting change shows on the next
		// redraw.
		ISettingsUiCtrlActions mSettingsUICtrl = mMainActivity
				.getUIController().getSettingsUICBase().getUICtrlEvents();

		// With IM presence off, the presence icon is hidden.
		if (mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			Presence presence = mContactsUiCtrl.getPresence(aContact.getId());
			if (presence != null && presence.getStatus() != null) {
				buddyWrapper.getContactPresence().setImageDrawable(
						presence.getStatus().getIcon());
				buddyWrapper.getContactPresence().setVisibility(View.VISIBLE);

			} else {
				buddyWrapper.getContactPresence().setVisibility(View.GONE);
			}
		} else {
			buddyWrapper.getContactPresence().setVisibility(View.GONE);
		}

		Utils.applyFontsToAllChildViews((ViewGroup) v,true);
		return v;
	}
	
	public void refreshData() {
		if (mContacts != null) {
			mContacts.clear();
		}
		
		// A new list replaces the old one, so rows earlier set from a filtered list are dropped.
		mContacts = new ArrayList<ContactData>();
		Collection<ContactData> aCollection = mContactsUiCtrl.getContacts();
		if (aCollection != null) {
			mContacts.addAll(aCollection);
		}
		
		notifyDataSetChanged();
	}

	/**
	 * A null list is ignored and leaves the current rows and the view untouched.
	 */
	public void refreshDataForAddToExisting(ArrayList<ContactData> aData) {
		
		
		if (aData != null) {
			mContacts = aData;
		
			notifyDataSetChanged();
		}
		
	}

	static class ViewHolder {
		TextView name;
		ImageView photo;
		ImageView presence;
		ImageView community;
		TextView buddyNote;

	}

}
