/*
 * Holds one contact's record: an id, first, last and display names, a primary number, an
 * extension, a list of PhoneNumber entries and an optional photo. Every constructor goes through
 * init, which clears the primary number and extension to null and starts an empty phone list, so
 * the list is never null. findNumber and containsNumber scan that list, and getDisplayNameForUI
 * and isValid derive a label and a validity flag from the fields.
 */
package com.lanvino.voip.contacts;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ContactData
{
	private long mId;
	private String mFirstName;
	private String mLastName;
	private String mDisplayName;
	private String mPrimaryNumber;
	private String mExtension;
	private ArrayList<PhoneNumber> mPhones;
	private Bitmap mPhoto;

	/**
	 * Characters kept when findNumber filters a stored number; anything else, such as spaces,
	 * dashes or parentheses, is dropped.
	 */
	public static String VALIDDIALCHARS = "0123456789*+#";
	///////////////////////////////////////////////////////////////////

	private void init(long id, String name, Bitmap photo)
	{
		mId = id;
		mDisplayName = name;
		mPrimaryNumber = null;
		mExtension = null;
		mPhones = new ArrayList<PhoneNumber>();
		mPhoto = photo;
	}
	
	///////////////////////////////////////////////////////////////////

	public ContactData()
	{
		// An id of -1 marks a contact with no id yet; the display name stays null, so
		// containsDisplayName is false.
		init(-1, null, null);
	}
	
	public ContactData(long id, String name)
	{
		init(id, name, null);
	}

	public ContactData(long id, String name, Bitmap photo)
	{
		init(id, name, photo);
	}

	///////////////////////////////////////////////////////////////////

	public long getId() { return mId; }
	public void setId(long val) { mId = val; }

	public String getFirstName() { return mFirstName; }
	public void setFirstName(String val) { mFirstName = val; }
	
	public String getLastName() { return mLastName; }
	public void setLastName(String val) { mLastName = val; }

	/**
	 * containsDisplayName is true even for an empty or blank name; the NonEmpty variant trims
	 * first, so "  " counts as empty.
	 */
	public boolean containsDisplayName() { return mDisplayName != null; }
	public boolean containsNonEmptyDisplayName() { return mDisplayName != null && mDisplayName.trim().length() != 0; }

	public String getDisplayName() { return mDisplayName; }
	public void setDisplayName(String val) { mDisplayName = val; }
	
	public boolean containsPrimaryNumber() { return mPrimaryNumber != null; }
	public boolean containsNonEmptyPrimaryNumber() { return PhoneNumber.isNonEmptyNumber(mPrimaryNumber); }

	public String getPrimaryNumber() { return mPrimaryNumber; }
	public void setPrimaryNumber(String val) { mPrimaryNumber = val; }

	public boolean containsExtension() { return mExtension != null; }
	public boolean containsNonEmptyExtension() { return PhoneNumber.isNonEmptyNumber(mExtension); }

	public String getExtension() { return mExtension; }
	public void setExtension(String val) { mExtension = val; }

	public ArrayList<PhoneNumber> getPhones() { return mPhones; }
	
	public int getPhoneCount() { return mPhones.size(); }
	public PhoneNumber getPhone(int index) { return mPhones.get(index); }

	public void clearPhones() { mPhones.clear(); }
	public void addPhone(PhoneNumber phone) { mPhones.add(phone); }
	public void addPhone(int type, String number, boolean isExtension) { mPhones.add( new PhoneNumber(type, number, isExtension) ); }

	// returns -1 if not found
	public int findNumber(String number, boolean toFilter)
	{
		// Returns the index of the first phone whose number equals number; number must be
		// non-null. With toFilter, each stored number is first cut down to VALIDDIALCHARS, e.g.
		// "+1 (555) 123-4567" becomes "+15551234567", but number itself is not filtered, so it
		// must already be in that form to match.
		if(number.length() == 0)
			return -1;
		int iIndex = 0;
		for (PhoneNumber pn : mPhones)
		{
			String num = pn.getNumber();
			if (toFilter)
			{
				String oriNum = num;
				num = "";
				for (int i=0; i<oriNum.length(); i++)
				{
					if (VALIDDIALCHARS.indexOf(oriNum.charAt(i)) > -1)
					{
						num += oriNum.charAt(i);
					}
				}
			}

			if (number.equals(num))
				return iIndex;

			++iIndex;
		}

		return -1;
	}
	
	/**
	 * Unfiltered and exact, so "555-1234" does not match a stored "5551234".
	 */
	public boolean containsNumber(String number) { return findNumber(number, false) != -1; }

	public boolean containsNonEmptyAnyNumber() { 
		for (PhoneNumber pn : mPhones)
		{
			if (pn.containsNonEmptyNumber())
				return true;
		}
		return false; 
	}

	public Bitmap getPhoto() { return mPhoto; }
	
	public void setPhoto(Bitmap photo) { mPhoto = photo; }

	public boolean containsPhoto() { return mPhoto != null; }
	
	/**
	 * The primary number and extension are not consulted here; only the phone list counts.
	 */
	public boolean isValid() { return containsNonEmptyDisplayName() || containsNonEmptyAnyNumber(); }

	/**
	 * Falls back in order: name, primary number, extension, first phone's number, else "". E.g. no
	 * name, no primary number, extension "204" gives "204".
	 */
	public String getDisplayNameForUI() {
		if (containsNonEmptyDisplayName())
		{
			return mDisplayName;
		}
		else if (containsNonEmptyPrimaryNumber())
		{
			return mPrimaryNumber;
		}
		else if (containsNonEmptyExtension())
		{
			return mExtension;
		}
		else if (getPhoneCount() > 0)
		{
			return getPhone(0).getNumber();
		}

		return "";
	}
}
