/*
 * Supplies the recipients field's suggestions. The Filter calls search on a worker thread with the
 * trimmed, lower-cased text. publishResults then swaps in the new list on the UI thread, and
 * getView draws one name and number per row. search walks every contact whose autocomplete name
 * contains the query. It formats each phone number and skips numbers the editor already holds.
 */
package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drop-down of the recipients field: the phone numbers of the contacts whose name contains the
 * typed text, leaving out numbers that are already recipients.
 */
public class ChipsRecipientAdapter extends BaseAdapter implements Filterable {

	/**
	 * Cap on suggestions; search returns as soon as the list reaches it.
	 */
	private static final int MAX_RESULTS = 20;

	private final LayoutInflater mInflater;
	private final IContactsUICtrlEvents mContactsCtrl;
	private final ISettingsUiCtrlActions mSettingsCtrl;
	private final IPhoneUIEvents mPhoneCtrl;
	private final RecipientsEditor mEditor;
	/**
	 * Replaced as a whole by publishResults, never edited in place, so the adapter always reads
	 * one complete list.
	 */
	private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();

	public ChipsRecipientAdapter(Context context, IContactsUICtrlEvents contactsCtrl, ISettingsUiCtrlActions settingsCtrl,
			IPhoneUIEvents phoneCtrl, RecipientsEditor editor) {
		mInflater = LayoutInflater.from(context);
		mContactsCtrl = contactsCtrl;
		mSettingsCtrl = settingsCtrl;
		mPhoneCtrl = phoneCtrl;
		mEditor = editor;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public RecipientEntry getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows use the platform two-line layout: text1 gets the name, and text2 gets the number
		// followed by its type label.
		View view = convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		RecipientEntry entry = mEntries.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
		((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination() + "  " + entry.getDestinationLabel());
		return view;
	}

	private List<RecipientEntry> search(String query) {
		List<RecipientEntry> result = new ArrayList<RecipientEntry>();
		// Read from the editor, so numbers already added as chips, or typed so far, are not
		// offered again.
		List<String> chosen = mEditor.getNumbers();
		boolean showDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
		for (ContactData contact : mContactsCtrl.getContacts()) {
			String name = contact.getDisplayNameForAutocomplete();
			if (name == null || !name.toLowerCase(Locale.getDefault()).contains(query))
				continue;
			ContactFullInfo info = mContactsCtrl.getFullContactData(contact.getId());
			if (info == null)
				continue;
			for (PhoneNumber phone : info.getPhones()) {
				String number = phone.getNumber();
				// With the domain setting off, a SIP URI is cut at '@' before formatting; for
				// example, 1001@host becomes 1001.
				if (!showDomain && number.contains("@"))
					number = number.substring(0, number.indexOf('@'));
				number = mPhoneCtrl.getFormattedNumber(number, false);
				// Compared after the same getFormattedNumber call that RecipientsEditor.numbers
				// applies to typed text, so a typed duplicate is caught too.
				if (chosen.contains(number))
					continue;
				result.add(RecipientEntry.constructTopLevelEntry(name, contact.getDisplayNameForAutocompleteSource(), number, 0,
						phone.getSubTypeString(), contact.getId(), phone.getDataId() == null ? 0 : phone.getDataId(),
						contact.getPhotoURI() != null ? contact.getPhotoURI().toString() : null, true, false));
				if (result.size() >= MAX_RESULTS)
					return result;
			}
		}
		return result;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or blank constraint yields an empty list, which empties the drop-down
				// instead of listing all contacts.
				List<RecipientEntry> entries = constraint == null || constraint.toString().trim().isEmpty()
						? new ArrayList<RecipientEntry>() : search(constraint.toString().trim().toLowerCase(Locale.getDefault()));
				results.values = entries;
				results.count = entries.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mEntries = (List<RecipientEntry>) results.values;
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// The text the widget would insert for a pick; RecipientsEditor.replaceText
				// ignores it and adds the chip itself.
				return ((RecipientEntry) resultValue).getDestination();
			}
		};
	}
}
