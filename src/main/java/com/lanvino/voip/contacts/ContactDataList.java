/*
 * Keeps an ordered list of ContactData with three hash indexes into it, by id, display name and
 * phone number, so those lookups avoid a scan. add appends and records the new position;
 * remove(int) takes the contact out and rebuilds every index because later positions shift; clear
 * empties all four together. Searches by primary number, extension, name substring and the
 * combined searchAll scan the list in order instead. The indexes reflect contacts as they were
 * when added or last rebuilt.
 */
package com.lanvino.voip.contacts;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactDataList
{
	private static final String LOG_TAG = "ContactDataList";

	/**
	 * The list is the source of truth; the maps below hold positions into it and each mutating
	 * method keeps them in step.
	 */
	private ArrayList<ContactData> mContacts = null;	
	private HashMap<Long, Integer> mIdLookup = null;
	/**
	 * Name and number maps keep the first position that has a key; the id map keeps the last,
	 * since its put overwrites.
	 */
	private HashMap<String, Integer> mDisplayNameLookup = null;
	private HashMap<String, Integer> mPhoneNumberLookup = null;
	
	public ContactDataList()
	{
		mContacts = new ArrayList<ContactData>();
		mIdLookup = new HashMap<Long, Integer>();
		mDisplayNameLookup = new HashMap<String, Integer>();
		mPhoneNumberLookup = new HashMap<String, Integer>();
	}
	
	/**
	 * Clears and rebuilds all three maps in one pass over the list. The containsKey checks mean a
	 * name or number shared by several contacts maps to the earliest one; duplicate ids map to the
	 * latest.
	 */
	private void generateLookupData()
	{
		mIdLookup.clear();
		mDisplayNameLookup.clear();
		mPhoneNumberLookup.clear();
		
		int index = 0;
		
		for (ContactData contact : mContacts)
		{
			mIdLookup.put(contact.getId(), index);
			
			if (contact.containsDisplayName() && !mDisplayNameLookup.containsKey(contact.getDisplayName()))
			{
				mDisplayNameLookup.put(contact.getDisplayName(), index);
			}
			
			ArrayList<PhoneNumber> phones = contact.getPhones();
			for (PhoneNumber pn : phones)
			{
				if (pn.containsNumber() && !mPhoneNumberLookup.containsKey(pn.getNumber()))
				{
					mPhoneNumberLookup.put(pn.getNumber(), index);
				}
			}

			++index;
		}
	}
	
	/**
	 * Returns the live list; adding or removing through it does not update the lookup maps.
	 */
	public final List<ContactData> getList() { return mContacts; }
	
	public boolean isEmpty() { return mContacts.isEmpty(); }

	public int size() { return mContacts.size(); }

	public ContactData get(int index) { return mContacts.get(index); }

	/**
	 * Appending leaves existing positions unchanged, so only the new contact's entries are added.
	 * If its name or a number is already indexed, the earlier contact keeps that entry.
	 */
	public boolean add(ContactData contact)
	{
		boolean success = mContacts.add(contact);
		if (success)
		{
			int index = mContacts.size() - 1;
			mIdLookup.put(contact.getId(), index);
			
			if (contact.containsDisplayName() && !mDisplayNameLookup.containsKey(contact.getDisplayName()))
			{
				mDisplayNameLookup.put(contact.getDisplayName(), index);
			}
			
			ArrayList<PhoneNumber> phones = contact.getPhones();
			for (PhoneNumber pn : phones)
			{
				if (pn.containsNumber() && !mPhoneNumberLookup.containsKey(pn.getNumber()))
				{
					mPhoneNumberLookup.put(pn.getNumber(), index);
				}
			}
		}
		return success;
	}

	public ContactData remove(int index)
	{
		// get throws for an out-of-range index before any map is touched. Removing position 1 of 3
		// moves the contact at 2 down to 1, which is why the maps are rebuilt afterwards.
		ContactData contact = mContacts.get(index);
		mIdLookup.remove(contact.getId());
		if (contact.containsDisplayName())
		{
			mDisplayNameLookup.remove(contact.getDisplayName());
		}
		List<PhoneNumber> phones = contact.getPhones();
		for (PhoneNumber phone : phones)
		{
			if (phone.containsNumber())
			{
				mPhoneNumberLookup.remove(phone.getNumber());
			}
		}
		ContactData removed = mContacts.remove(index);
		// the indices of the following contacts have shifted, so rebuild the lookup tables
		generateLookupData();
		return removed;
	}

	public boolean remove(ContactData contact)
	{
		// indexOf uses equals, which ContactData does not override here, so only the same object
		// instance is found.
		int index = mContacts.indexOf(contact);
		if (index != -1)
		{
			remove(index);
			return true;
		}
		else
		{
			Log.e(LOG_TAG, "remove() failed, no such contact");
			return false;
		}
	}
	
	public void clear()
	{
		mContacts.clear();
		mIdLookup.clear();
		mDisplayNameLookup.clear();
		mPhoneNumberLookup.clear();
	}

	public long getId(int index) { return mContacts.get(index).getId(); }
	public int indexOf(ContactData contact) { return mContacts.indexOf(contact); }

	/**
	 * Constant-time lookup; -1 when the id was never indexed.
	 */
	public int indexOfId(long id)
	{
		Integer index = mIdLookup.get(id);
		return (index != null ? index : -1);
	}

	/**
	 * Null or empty names give -1; otherwise an exact, case-sensitive match against the first
	 * contact holding that name.
	 */
	public int indexOfDisplayName(final String name)
	{
		if (name == null)
			return -1;

		if (name.length() == 0)
			return -1;

		Integer index = mDisplayNameLookup.get(name);
		return (index != null ? index : -1);
	}

	public int indexOfPhoneNumber(final String number)
	{
		if (number == null)
			return -1;

		if (number.length() == 0)
			return -1;

		Integer index = mPhoneNumberLookup.get(number);
		return (index != null ? index : -1);
	}

	/**
	 * Linear scan returning the first contact whose primary number equals number exactly; null or
	 * empty input gives -1.
	 */
	public int indexOfPrimaryNumber(final String number)
	{
		if (number == null)
			return -1;

		if (number.length() == 0)
			return -1;

		int index = 0;
		for (ContactData contact : mContacts)
		{
			if (contact.containsNonEmptyPrimaryNumber() && contact.getPrimaryNumber().equals(number))
			{
				return index;
			}
			++index;
		}

		return -1;
	}

	/**
	 * Same linear, exact, first-match scan as indexOfPrimaryNumber, over extensions.
	 */
	public int indexOfExtension(final String extension)
	{
		if (extension == null)
			return -1;

		if (extension.length() == 0)
			return -1;

		int index = 0;
		for (ContactData contact : mContacts)
		{
			if (contact.containsNonEmptyExtension() && contact.getExtension().equals(extension))
			{
				return index;
			}
			++index;
		}

		return -1;
	}

	/**
	 * The getContactBy methods return null where the matching indexOf method returns -1.
	 */
	public ContactData getContactById(long id)
	{
		int index = indexOfId(id);
		return (index != -1 ? mContacts.get(index) : null);
	}

	public ContactData getContactByDisplayName(final String displayName)
	{
		int index = indexOfDisplayName(displayName);
		return (index != -1 ? mContacts.get(index) : null);
	}

	public ContactData getContactByPhoneNumber(final String phoneNumber)
	{
		int index = indexOfPhoneNumber(phoneNumber);
		return (index != -1 ? mContacts.get(index) : null);
	}

	public ContactData getContactByPrimaryNumber(final String phoneNumber)
	{
		int index = indexOfPrimaryNumber(phoneNumber);
		return (index != -1 ? mContacts.get(index) : null);
	}

	public ContactData getContactByExtension(final String extension)
	{
		int index = indexOfExtension(extension);
		return (index != -1 ? mContacts.get(index) : null);
	}

	public int searchDisplayName(final String argName, boolean asSubString, boolean ignoreCase, int startindex) {
		
		Log.d(LOG_TAG, "searchDisplayName('" + argName + "')");
				
		if (argName == null)
			return -1;

		if (argName.length() == 0)
			return -1;

		// A start past the last position gives -1, and so does an empty list, since size()-1 is
		// then -1.
		if (!(startindex <= mContacts.size()-1))
			return -1;

		String toFindUpperCase = argName.toUpperCase();
		boolean found = false;

		// A negative start is treated as 0.
		for (int index = Math.max(startindex, 0); index < mContacts.size(); ++index)
		{
			ContactData contact = mContacts.get(index);
			// Contacts without a display name are passed over; found is still false here because
			// any earlier match already returned.
			if (contact.containsDisplayName())
			{
				if (asSubString)
				{
					if (ignoreCase) {
						found = (contact.getDisplayName().toUpperCase().contains(toFindUpperCase));						
					} else {
						found = (contact.getDisplayName().contains(argName));
					}
				} else {
					if (ignoreCase) {
						found = (contact.getDisplayName().toUpperCase().equals(toFindUpperCase));
					} else {
						found = (contact.getDisplayName().equals(argName));
					}
				}
			}

			if (found)
			{
				return index;
			}
		}

		return -1;
	}

	/**
	 * Returns the positions, in list order, of every contact whose name, extension or any phone
	 * number matches, each at most once. byPrefix chooses startsWith over equals for every tier.
	 */
	public ArrayList<Integer> searchAll(final String argNameOrPhoneNumber, boolean byPrefix, boolean searchExtension, boolean searchAllPhones)
	{
		Log.d(LOG_TAG, "searchAll('" + argNameOrPhoneNumber + "')");
		
		ArrayList<Integer> resultIndexList = new ArrayList<Integer>(); 
				
		if (argNameOrPhoneNumber == null)
			return resultIndexList;

		if (argNameOrPhoneNumber.length() == 0)
			return resultIndexList;
		
		// benchmark the search
		double startTime = Utils.getTimer();

		String argUpperCase = argNameOrPhoneNumber.toUpperCase();
		
		// Only the phone-number tier compares against argAsNumber; if it is empty the extension
		// and phone tiers are both switched off.
		String argAsNumber = Validator.getNumericPhoneNumber(argNameOrPhoneNumber);
		
		// Don't search phone numbers if there is no number in the search string
		if (argAsNumber.length() == 0)
		{
			searchExtension = false;
			searchAllPhones = false;
		}
		
		int index = 0;
		for (ContactData contact : mContacts)
		{
			boolean found = false;
			
			// First, try to match on display name
			if (contact.containsNonEmptyDisplayName())
			{
				// The name is trimmed and uppercased before comparing, e.g. " John Smith" becomes
				// "JOHN SMITH", which matches "jo" by prefix.
				String normalizedName = contact.getDisplayName().trim().toUpperCase();
				if (byPrefix)
				{
					if (normalizedName.startsWith(argUpperCase))
						found = true;
				}
				else
				{
					if (normalizedName.equals(argUpperCase))
						found = true;
				}
			}
			
			// If no display name match, try to match on extension
			if (!found && searchExtension && contact.containsNonEmptyExtension())
			{				
				// The extension is compared against argUpperCase, the uppercased raw argument, not
				// against argAsNumber.
				String pureExtension = Validator.getNumericPhoneNumber(contact.getExtension());
				if (byPrefix)
				{
					if (pureExtension.startsWith(argUpperCase))
						found = true;
				}
				else
				{
					if (pureExtension.equals(argUpperCase))
						found = true;
				}
			}
			
			// If no display name or extension match, try to match on phone numbers
			if (!found && searchAllPhones && contact.getPhoneCount() > 0)
			{
				// Phones are tried in order and the loop stops at the first one that matches.
				ArrayList<PhoneNumber> phones = contact.getPhones();
				for (PhoneNumber pn : phones)
				{
					if (pn.containsNumber())
					{
						String pureNumber = Validator.getNumericPhoneNumber(pn.getNumber());
						if (byPrefix)
						{
							if (pureNumber.startsWith(argAsNumber))
								found = true;
						}
						else
						{
							if (pureNumber.equals(argAsNumber))
								found = true;
						}
						
						if (found)
							break;
					}
				}
			}
			
			if (found)
			{
				resultIndexList.add(index);
			}
			
			++index;
		}
		
		double elapsedTime = Utils.getTimer() - startTime;
		Log.d(LOG_TAG, "Found " + resultIndexList.size() + " contact(s) in " + elapsedTime + " seconds");

		return resultIndexList;
		
	}

}
