/*
 * Keeps a copy of the device contacts read from the contacts UI controller, plus the filtered list
 * the ListView shows. It also keeps the ids of the shown rows and an index from first letter to
 * row. refreshData replaces the copy, and refillList or the Filter's publishResults then replace
 * the shown list and rebuild the ids and sections. getView binds each row's name, photo and
 * presence.
 */
package com.lanvino.voip.ui.contacts.all;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.ui.contacts.wrappers.ContactTabScreenItemWrapper;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device contacts of the contact list screen, filterable by name, with a section index by
 * first letter.
 */
public class BriaContactsListAdapter extends BaseAdapter implements Filterable {

	/** Length of the search text the list was last filtered with. */
	private static int sFilterSize;

	private final MainActivity mMainActivity;
	private final IContactsUICtrlEvents mContactsUiCtrl;
	private final Drawable mDefaultPhoto;
	/** Every contact read from the controller, and the ones the filter lets through. */
	private List<ContactData> mAllContacts = new ArrayList<ContactData>();
	private List<ContactData> mContacts = new ArrayList<ContactData>();
	private List<Integer> mSearchResults = new ArrayList<Integer>();
	/**
	 * Starts empty so the first refillList shows every contact; publishResults stores each new
	 * search so a later refillList applies it to freshly read data.
	 */
	private CharSequence mLastFilter = "";
	private Map<String, Integer> mIndexer = new HashMap<String, Integer>();
	private String[] mSections = new String[0];
	private boolean mReloadPhotos = true;

	public BriaContactsListAdapter(MainActivity aMainActivity, ContactScreen aScreen) {
		mMainActivity = aMainActivity;
		mContactsUiCtrl = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mDefaultPhoto = aMainActivity.getResources().getDrawable(R.drawable.default_avatar);
		// refreshData must run first because refillList filters whatever mAllContacts holds.
		refreshData();
		refillList();
	}

	public static void setFilterSize(int size) {
		sFilterSize = size;
	}

	public void setReloadPhotos(boolean reloadPhotos) {
		// Setting false only stores the flag, while true redraws the rows so those still showing
		// the default photo start loading their own.
		mReloadPhotos = reloadPhotos;
		if (reloadPhotos)
			notifyDataSetChanged();
	}

	public void emptyList() {
		// mLastFilter is left as it is, so the next refillList applies the old search again.
		mAllContacts = new ArrayList<ContactData>();
		mContacts = new ArrayList<ContactData>();
		updateSearchResults();
		buildSections();
		notifyDataSetChanged();
	}

	/** Reads the contacts from the controller again. */
	public void refreshData() {
		Collection<ContactData> contacts = mContactsUiCtrl.getContacts();
		// A null result becomes an empty list, and the copy keeps later changes to the
		// controller's collection out of the list.
		mAllContacts = contacts == null ? new ArrayList<ContactData>() : new ArrayList<ContactData>(contacts);
	}

	/** Shows the contacts read last, filtered with the last search text. */
	public void refillList() {
		mContacts = filterContacts(mLastFilter);
		updateSearchResults();
		buildSections();
		notifyDataSetChanged();
	}

	private List<ContactData> filterContacts(CharSequence constraint) {
		// After trimming and lowercasing, an empty search returns a copy of every contact.
		String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
		if (text.isEmpty())
			return new ArrayList<ContactData>(mAllContacts);
		List<ContactData> result = new ArrayList<ContactData>();
		for (ContactData c : mAllContacts) {
			String name = c.getDisplayName() == null ? "" : c.getDisplayName().toLowerCase(Locale.getDefault());
			// Matches a word start: with "jo", both "John Smith" (prefix) and "Mary Jones" (" jo"
			// inside) pass, while "Bojo" fails.
			if (name.startsWith(text) || name.contains(" " + text))
				result.add(c);
		}
		return result;
	}

	/** Only the first row of each first letter is kept; names not starting with a letter go under "#". */
	private void buildSections() {
		mIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < mContacts.size(); i++) {
			String name = mContacts.get(i).getDisplayName();
			if (TextUtils.isEmpty(name))
				continue;
			char ch = name.charAt(0);
			// For example, "emma" gives key "E", and "3com" gives "#".
			String key = Character.isLetter(ch) ? String.valueOf(ch).toUpperCase(Locale.getDefault()) : "#";
			// Only the first row for each key is kept: rows Anna(0), Bob(1), Alan(2) give A→0 and
			// B→1.
			if (!mIndexer.containsKey(key))
				mIndexer.put(key, i);
		}
		List<String> sections = new ArrayList<String>(mIndexer.keySet());
		// Keys sort by character code, so "#" comes before "A" and accented capitals come after
		// "Z".
		Collections.sort(sections);
		mSections = sections.toArray(new String[sections.size()]);
	}

	/** Ids of the contacts the list shows. */
	public List<Integer> getSearchResults() {
		return mSearchResults;
	}

	/** Takes the row off the list, for instance after its contact was deleted. */
	public void removeFromSearchResults(int position) {
		// Positions outside the list are ignored.
		if (position >= 0 && position < mContacts.size()) {
			mContacts.remove(position);
			buildSections();
			notifyDataSetChanged();
		}
	}

	private void updateSearchResults() {
		mSearchResults = new ArrayList<Integer>();
		for (ContactData c : mContacts)
			mSearchResults.add(c.getId());
	}

	public Object[] getSections() {
		return mSections;
	}

	/** Row of the first contact of the section, -1 if there is none. */
	public int getListPositionForSection(String section) {
		Integer pos = mIndexer.get(section);
		return pos == null ? -1 : pos;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// This runs on the Filter's worker thread and only reads mAllContacts, while
				// publishResults swaps mContacts on the UI thread.
				FilterResults results = new FilterResults();
				List<ContactData> list = filterContacts(constraint);
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mLastFilter = constraint == null ? "" : constraint;
				mContacts = (List<ContactData>) results.values;
				updateSearchResults();
				buildSections();
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mContacts.size() ? mContacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not the contact id; contact ids come from getSearchResults.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ContactTabScreenItemWrapper wrapper;
		// Recycled rows reuse the wrapper stored in their tag, which avoids another lookup of
		// their views.
		if (v == null) {
			v = View.inflate(mMainActivity, R.layout.contacts_list_item, null);
			wrapper = new ContactTabScreenItemWrapper(v);
			v.setTag(wrapper);
		} else {
			wrapper = (ContactTabScreenItemWrapper) v.getTag();
		}
		ContactData c = mContacts.get(position);
		String first = c.getFirstName();
		String last = c.getLastName();
		// A contact with no first or last name shows its display name in the first-name view.
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last))
			first = c.getDisplayName();
		// Display order 1 shows "first last", any other "last, first".
		if (Utils.getContactDisplayOrder() == 1 || TextUtils.isEmpty(last)) {
			wrapper.getContactFirstName().setText(first == null ? "" : first);
			wrapper.getContactLastName().setText(last == null ? "" : last);
		} else {
			// Given first "John" and last "Smith", the views read "Smith," and "John".
			wrapper.getContactFirstName().setText(last + ",");
			wrapper.getContactLastName().setText(first == null ? "" : first);
		}

		Bitmap photo = c.getCachedPhoto();
		if (photo != null) {
			wrapper.getContactImage().setImageBitmap(photo);
		} else {
			// The default photo is set first so a recycled row does not keep the previous
			// contact's picture while the real one loads.
			wrapper.getContactImage().setImageDrawable(mDefaultPhoto);
			// While the list is flung, photos are not read; setReloadPhotos(true) asks for them.
			if (mReloadPhotos && c.getHasPhoto())
				c.getPhotoAsync(wrapper.getContactImage());
		}

		Presence presence = mContactsUiCtrl.getPresence(c.getId());
		// The presence icon is hidden when there is no presence or it has no status.
		if (presence != null && presence.getStatus() != null) {
			wrapper.getContactPresence().setImageDrawable(presence.getStatus().getIcon());
			wrapper.getContactPresence().setVisibility(View.VISIBLE);
		} else {
			wrapper.getContactPresence().setVisibility(View.GONE);
		}
		return v;
	}
}
