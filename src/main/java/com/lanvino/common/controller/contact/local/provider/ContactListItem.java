package com.lanvino.common.controller.contact.local.provider;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * One row of the contact index: the text whose first letter goes into the index bar.
 */
public class ContactListItem implements IndexedItem {

	private final String mText;

	public ContactListItem(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public Character getIndexLetter() {
		String t = mText == null ? "" : mText.trim();
		// Names that start with no letter go under '#', the first entry of the index alphabet.
		return t.isEmpty() || !Character.isLetter(t.charAt(0)) ? '#' : Character.toUpperCase(t.charAt(0));
	}
}
