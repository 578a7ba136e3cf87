/*
 * Holds one directory entry and orders it for the indexed list. Null names are stored as "", so
 * compareTo and getIndexLetter never meet a null, while number and user id can stay null.
 */
package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * One entry of the BroadWorks enterprise directory.
 */
public class BWContactDataObject implements Comparable<BWContactDataObject>, IndexedItem {

	private final String mFirstName;
	private final String mLastName;
	private final String mNumber;
	private final String mUserID;

	public BWContactDataObject(String firstName, String lastName, String number, String userID) {
		mFirstName = firstName == null ? "" : firstName;
		mLastName = lastName == null ? "" : lastName;
		mNumber = number;
		mUserID = userID;
	}

	public String getFirstName() { return mFirstName; }

	public String getLastName() { return mLastName; }

	public String getNumber() { return mNumber; }

	public String getUserID() { return mUserID; }

	/** Orders by last name, then first name, ignoring case. */
	@Override
	public int compareTo(BWContactDataObject o) {
		// Last name decides first, ignoring case; the first name only breaks ties.
		int c = mLastName.compareToIgnoreCase(o.mLastName);
		return c != 0 ? c : mFirstName.compareToIgnoreCase(o.mFirstName);
	}

	@Override
	public Character getIndexLetter() {
		// Last name first: "" and "anna" give 'A', "smith" gives 'S', an all-blank name gives '#',
		// and so does "3com", since a digit is not a letter.
		String n = (mLastName + mFirstName).trim();
		return n.isEmpty() || !Character.isLetter(n.charAt(0)) ? '#' : Character.toUpperCase(n.charAt(0));
	}
}
