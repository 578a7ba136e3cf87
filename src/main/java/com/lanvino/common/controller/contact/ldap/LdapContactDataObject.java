/*
 * Holds one directory search entry. The name fields, id and mobile number are fixed at
 * construction. Email, business and home numbers, softphone, department and jabber start as empty
 * strings and are set afterwards. getIndexLetter gives the letter the entry is grouped under in an
 * indexed list.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * One entry of an LDAP directory search.
 */
public class LdapContactDataObject implements IndexedItem {

	private final String mDisplayName;
	private final int mId;
	private final String mFirstName;
	private final String mLastName;
	private final String mMobilePhone;
	/**
	 * Optional fields default to "" rather than null, so their getters return "" until set; the
	 * setters store whatever is passed, null included.
	 */
	private String mEmailAddress = "";
	private String mBusinessPhoneNumber = "";
	private String mHomePhoneNumber = "";
	private String mSoftphone = "";
	private String mDepartment = "";
	private String mJabber = "";

	public LdapContactDataObject(String displayName, int id, String firstName, String lastName, String mobilePhone) {
		mDisplayName = displayName;
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mMobilePhone = mobilePhone;
	}

	public String getDisplayName() { return mDisplayName; }
	public int getId() { return mId; }
	public String getFirstName() { return mFirstName; }
	public String getLastName() { return mLastName; }
	public String getMobilePhone() { return mMobilePhone; }

	public String getEmailAddress() { return mEmailAddress; }
	public void setEmailAddress(String email) { mEmailAddress = email; }

	public String getBusinessPhoneNumber() { return mBusinessPhoneNumber; }
	public void setBusinessPhoneNumber(String number) { mBusinessPhoneNumber = number; }

	public String getHomePhoneNumber() { return mHomePhoneNumber; }
	public void setHomePhoneNumber(String number) { mHomePhoneNumber = number; }

	public String getSoftphone() { return mSoftphone; }
	public void setSoftphone(String softphone) { mSoftphone = softphone; }

	public String getDepartment() { return mDepartment; }
	public void setDepartment(String department) { mDepartment = department; }

	public String getJabber() { return mJabber; }
	public void setJabber(String jabber) { mJabber = jabber; }

	@Override
	public Character getIndexLetter() {
		// Uses the trimmed display name if it is not blank, otherwise first name plus last name
		// joined and trimmed, with null parts taken as empty; for example, display name "  ",
		// first name null and last name "smith" give "smith".
		String n = mDisplayName != null && mDisplayName.trim().length() > 0 ? mDisplayName.trim()
				: ((mFirstName == null ? "" : mFirstName) + (mLastName == null ? "" : mLastName)).trim();
		// The first character, upper-cased, if it is a letter, otherwise '#'. For example, "smith"
		// gives 'S', "3com" gives '#', and an empty name gives '#'; Character.isLetter also
		// accepts non-ASCII letters, so "émile" gives 'É'.
		return n.isEmpty() || !Character.isLetter(n.charAt(0)) ? '#' : Character.toUpperCase(n.charAt(0));
	}
}
