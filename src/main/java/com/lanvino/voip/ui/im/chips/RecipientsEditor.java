package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recipients field of the SMS screen. Recipients are comma-separated chips; one is added by
 * picking a contact from the drop-down (or createChip), a typed number counts once followed by a
 * comma; sending takes a number still being typed too. Tapping inside a chip shows its contact.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {

	private static final String STATE_TEXT = "RecipientsEditorText";

	private final CommaTokenizer mTokenizer = new CommaTokenizer();
	private ChipsRecipientAdapter mAdapter;
	private final Map<String, RecipientEntry> mEntries = new HashMap<String, RecipientEntry>();
	private IContactsUICtrlEvents mContactsCtrl;
	private IPhoneUIEvents mPhoneCtrl;
	private OnSelectChipRunnable mOnSelectChip;
	private OnShowContactRunnable mOnShowContact;
	private OnClearRunnable mOnClear;

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(mTokenizer);
		setThreshold(1);
		setOnItemClickListener(this);
	}

	public void setAdapter(ChipsRecipientAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(adapter);
	}

	public void setControllerReferences(IContactsUICtrlEvents contactsCtrl, IPhoneUIEvents phoneCtrl) {
		mContactsCtrl = contactsCtrl;
		mPhoneCtrl = phoneCtrl;
	}

	public void setOnSelectChipRunnable(OnSelectChipRunnable runnable) {
		mOnSelectChip = runnable;
	}

	public void setOnShowContactRunnable(OnShowContactRunnable runnable) {
		mOnShowContact = runnable;
	}

	public void setOnClearRunnable(OnClearRunnable runnable) {
		mOnClear = runnable;
	}

	/** The chips are added in onItemClick, not by the text the drop-down would put in. */
	@Override
	protected void replaceText(CharSequence text) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecipientEntry entry = mAdapter.getItem(position);
		createChip(entry.getDestination(), entry);
	}

	/** Replaces the text being typed with a chip for the number. */
	public void createChip(String number, RecipientEntry entry) {
		String text = getText().toString();
		int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
		int start = mTokenizer.findTokenStart(text, end);
		String chip = number + ", ";
		getText().replace(start, end, chip);
		mEntries.put(number, entry);
		setSelection(start + chip.length());
		if (mOnSelectChip != null)
			mOnSelectChip.run();
	}

	/** The numbers of the chips and the number typed after them, in order. */
	public List<String> getNumbers() {
		return numbers(getText().toString());
	}

	private List<String> numbers(String text) {
		List<String> numbers = new ArrayList<String>();
		for (String token : text.split(",")) {
			String number = token.trim();
			if (!TextUtils.isEmpty(number)) {
				if (!mEntries.containsKey(number) && mPhoneCtrl != null)
					number = mPhoneCtrl.getFormattedNumber(number, false);
				numbers.add(number);
			}
		}
		return numbers;
	}

	/** The finished recipients: a typed number counts once it is followed by a comma. */
	public int getRecipientsCount() {
		String text = getText().toString();
		return numbers(text.substring(0, Math.max(0, text.lastIndexOf(',')))).size();
	}

	/** Whether at least one finished recipient is there. */
	public boolean hasValidRecipient() {
		return getRecipientsCount() > 0;
	}

	/** Moves the cursor out of a chip it stands in, to the end. */
	public void clearSelectedChip() {
		setSelection(getText().length());
	}

	/** Removes all recipients. */
	public void clear() {
		setText("");
		mEntries.clear();
		if (mOnClear != null)
			mOnClear.run();
	}

	public void clearPopups() {
		dismissDropDown();
	}

	public void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		state.setData(STATE_TEXT, getText().toString());
	}

	public void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		Object text = state.getData(STATE_TEXT);
		if (text instanceof String)
			setText((String) text);
	}

	/** A tap (cursor placed) inside a finished chip shows its contact. */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (mOnShowContact == null || selStart != selEnd || !isFocused())
			return;
		String text = getText().toString();
		int end = text.indexOf(',', selStart);
		int start = text.lastIndexOf(',', selStart - 1) + 1;
		if (end < 0 || selStart <= start || selStart >= end)
			return;
		String number = text.substring(start, end).trim();
		RecipientEntry entry = mEntries.get(number);
		long contactId = entry != null ? entry.getContactId() : mContactsCtrl != null ? mContactsCtrl.getContactIdByNumber(number) : -1;
		mOnShowContact.run(contactId, number);
	}
}
