package com.lanvino.voip.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import com.lanvino.common.util.Log;

/**
 * Base for a contact identified by its address. equals and hashCode both use only the address, so
 * two instances with the same address are equal whatever their display names. Subclasses supply
 * the Context used for the system contact lookup.
 */
public abstract class ContactBase {
	private static final String EXTENSION_LABEL = "Extension";	
	
	private static final String LOG_TAG = "";
	private static final String LOG_CLASS = "Contact::";
	
	private String mAddress;
	private String mDisplayName;
	private boolean mbShouldTryToFindDisplayNameInSystemContacts;
	

	public ContactBase(String address)
	{
		this(address, "");	// invoke the constructor ContactBase(String, String)
	}
	

	public ContactBase(String address, String displayName)
	{
		this(address, displayName, true); // invoke the constructor ContactBase(String, String, boolean)
	}


	/**
	 * Construct/initiate an instance of ContactBase class
	 * 	
	 * @param (String) address the address (SIP Uri / e-mail address / phone number of this contact)	
	 * 		  (String) displayName the display name of this contact 
	 * 		  (boolean) tryToFoundDisplayNameInSystemContacts true indicates the constructor tries to find out the display name in the system contact list, 
	 * 					false indicates the caller will pass the display name
	 * @return (none)
	 */
	public ContactBase(String address, String displayName, boolean tryToFoundDisplayNameInSystemContacts)
	{
		// A null or empty address is only logged. The object is still built and the value is
		// stored as given.
		if(TextUtils.isEmpty(address)) {
			Log.e(LOG_TAG, LOG_CLASS + "constructor: error - the specified address is null or empty!");
		}		
		
		mAddress = address;
		mDisplayName = displayName;
		mbShouldTryToFindDisplayNameInSystemContacts = tryToFoundDisplayNameInSystemContacts;
	}

	
	public String getDisplayName()
	{
		// The system contact lookup runs on the first call only. Clearing the flag afterwards
		// makes later calls return the cached name without another query.
		if(mbShouldTryToFindDisplayNameInSystemContacts)
		{
			String displayName = getContactNameFromNumber(mAddress, getContext());
			// A name found in system contacts replaces the one passed to the constructor. An empty
			// result keeps the passed name.
			if (!TextUtils.isEmpty(displayName)) {
				mDisplayName = displayName;
			}
			// With neither a system name nor a passed name, the address itself becomes the display
			// name.
			if (TextUtils.isEmpty(mDisplayName)) {
				mDisplayName = mAddress;
			}
			
			mbShouldTryToFindDisplayNameInSystemContacts = false;
		}
		
		return mDisplayName;
	}

	
	public String getAddress() {
		return mAddress;
	}
	

	public boolean getShouldTryToFindDisplayNameInSystemContacts() {
		return mbShouldTryToFindDisplayNameInSystemContacts;
	}
	
	// getter ends ---------------------------------------------------------------------------------


	/**
	 * Indicate whether some other object is "equal to" this one
	 * 	
	 * @param (Object) contactObj - this object is required to be a ContactBase
	 * @return return true if both have the same address, otherwise false
	 */
	@Override
	public boolean equals(Object contactObj)
	{
		ContactBase contact = (ContactBase) contactObj;
		// TextUtils.equals treats two null addresses as equal.
		boolean b = TextUtils.equals(contact.getAddress(), mAddress);
		Log.i("equals with Object", "mAddress = " + mAddress + ", contactObj.mAddress = " + contact.getAddress() + ", b = " + String.valueOf(b));
		return b;
	}
	
	
	/**
	 * Indicate whether some other object is "equal to" this one
	 * 	
	 * @param (ContactBase) contactObj - this object is required to be a ContactBase
	 * @return return true if both have the same address, otherwise false
	 */
	public boolean equals(ContactBase contactObj)
	{
		// This overload is picked at compile time when the argument's static type is ContactBase.
		// Collections call equals(Object) instead; both compare addresses the same way.
		ContactBase contact = contactObj;
		boolean b = TextUtils.equals(contact.getAddress(), mAddress);
		Log.i("equals with ContactBase", "mAddress = " + mAddress + ", contactObj.mAddress = " + contact.getAddress() + ", b = " + String.valueOf(b));
		return b;
	}
	
	
	/**
	 * Returns the system contact name of a specific phone number
	 * 
	 * @param (String) number The input phone number
	 * @param (Context) context Context of current application
	 * @return (String) returns the contact's name, returns an empty string if no specific contact name was found
	 */
	public static String getContactNameFromNumber(String number, Context context)
	{	
		String[] projection = new String[] {Contacts.People.DISPLAY_NAME, Contacts.Phones.NUMBER};
		String contactName = "";
	
		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
	
		// perform the query on the contacts table
		Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);
	
		// A null cursor and an empty result both give an empty string, which getDisplayName treats
		// as not found.
		if (c == null) {
			contactName = "";
		} else {
			// get the contact's name
			if (c.moveToFirst()) {
				// Only the first matching row is read. If several contacts share the number, the
				// provider's default order decides which name is returned.
				contactName = c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
			} else {
				// if the query has no result, set the contact's name to empty string
				contactName = "";
			}
			c.close();
		}
	
		return contactName;
	}

	
	/**
	 * check if the specified number is an extension of the specified contact
	 * @param (String) Name the name of the contact, cannot be null or empty
	 * 		  (String) Number the number to be check
	 * 		  (Context) context Context of current application
	 * @return (Boolean) returns true if the contact's extension matches this number, otherwise returns false 
	 */
	public static Boolean isContactNumberExtension(String name, String number, Context context)
	{
		String[] projection = new String[] {Contacts.People.DISPLAY_NAME, Contacts.Phones.NUMBER};

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
		
		// query on the contacts table
		Cursor c = context.getContentResolver().query(contactUri, projection, "type = 0", null, null);
		
		// Only the first matching row is compared with name, and name must be non-null.
		if (c.moveToFirst())
		{
			String currName = c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
			if(name.equals(currName)) {
				c.close();
				return true;
			}
		}
		else {
			Log.i(LOG_TAG, "Contact::ContactBase::getContactExtensionFromNameAndNumber(), contact has no extension!");
		}
		c.close();
		
		return false;
	}
	
	
	/**
	 * check if the specified number is the primary phone number of the specified contact
	 * @param (String) Name the name of the contact, cannot be null or empty
	 * 		  (String) Number the number to be check
	 * 		  (Context) context Context of current application
	 * @return (Boolean) returns true if the number is the contact's primary phone number, otherwise returns false 
	 */
	public static Boolean isContactNumberPrimaryPhone(String name, String number, Context context)
	{
		String[] projection = new String[] {Contacts.People.DISPLAY_NAME, Contacts.Phones.NUMBER};

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));

		// query on the contacts table
		Cursor c = context.getContentResolver().query(contactUri, projection, "isprimary", null, null);
	
		if (c.moveToFirst())
		{
			String currName = c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
			
			if(name.equals(currName)) {
				c.close();
				return true;
			}
		} else {
			Log.i(LOG_TAG, "Contact::ContactBase::getContactPrimaryPhoneFromNameAndNumber(), NO_RESULT!");
		}
		c.close();

		return false;
	}
	
	
	/**
	 * Add an entry to the system contact list
	 * @param (String) name The name of the contact
	 * 		  (String) business The business number to be added
	 * 		  (String) home The home number to be added
	 * 		  (String) mobile The mobile number to be added
	 * 		  (String) extension The extension number to be added
	 * 		  (String) email The email address to be added
	 * 		  (Context) context Context of current application
	 * @return (Boolean) returns true if success, otherwise returns false 
	 */
	public static Boolean addCorpSearchEntryToContacts(String name, String business, String home, String mobile, String extension, String email, Context context)
	{
		Boolean b = false;

		ContentValues values = new ContentValues();

		// A person is created only with a non-empty name and at least one non-empty phone number;
		// an email alone is not enough. The strings are dereferenced without null checks.
		if (name.length() > 0 && (business.length() > 0 || home.length() > 0 || mobile.length() > 0 || extension.length() > 0) )
		{
			// Create a new person
			values.put(Contacts.People.NAME, name);
			// New entries are always created unstarred.
			values.put(Contacts.People.STARRED, 0);

			Uri newPerson = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);

			if (newPerson != null)
			{
				// Add a work type phone number
				if (business.length() > 0)
				{
					// Phone rows are children of the new person's URI, so they can only be
					// inserted after the person row exists.
					Uri numberUri = Uri.withAppendedPath(newPerson, Contacts.People.Phones.CONTENT_DIRECTORY);
					// values is reused, so each clear drops the previous row's columns before the
					// next insert.
					values.clear();
		        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_WORK);
		        	values.put(Contacts.Phones.NUMBER, business);

		            context.getContentResolver().insert(numberUri, values);
				}

				// Add a home phone number
				if (home.length() > 0)
				{
					Uri numberUri = Uri.withAppendedPath(newPerson, Contacts.People.Phones.CONTENT_DIRECTORY);
					values.clear();
		        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
		        	values.put(Contacts.Phones.NUMBER, home);

		            context.getContentResolver().insert(numberUri, values);
				}

				// Add a mobile number
				if (mobile.length() > 0)
				{
					Uri numberUri = Uri.withAppendedPath(newPerson, Contacts.People.Phones.CONTENT_DIRECTORY);
					values.clear();
		        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		        	// Only the mobile number is trimmed; the other numbers are stored as given.
		        	values.put(Contacts.Phones.NUMBER, mobile.trim());

		            context.getContentResolver().insert(numberUri, values);
				}

				// Add an extension number
				if (extension.length() > 0)
				{
					Uri numberUri = Uri.withAppendedPath(newPerson, Contacts.People.Phones.CONTENT_DIRECTORY);
					values.clear();
		        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_CUSTOM);
		        	// Extensions are stored as custom-type numbers with this label.
		        	// isContactNumberExtension finds them by that type.
		        	values.put(Contacts.Phones.LABEL, EXTENSION_LABEL);		// the string to represent the extension
		        	values.put(Contacts.Phones.NUMBER, extension);

		            context.getContentResolver().insert(numberUri, values);
				}

				// Add an email address
				if (email.length() > 0)
				{
					Uri emailUri = Uri.withAppendedPath(newPerson, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
					values.clear();
		        	values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
		        	values.put(Contacts.ContactMethods.DATA, email);
		            values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);

		            context.getContentResolver().insert(emailUri, values);
				}

				// true means the person row was created. The results of the individual number and
				// email inserts are not checked.
				b = true;
			} else {
				try {
					// The exception is thrown and caught here only to print a stack trace; the
					// caller sees false.
					throw new Exception("Failed to insert contact");
				} catch (Exception e) {
					e.printStackTrace();
					b = false;
				}
			}
		}

		return b;
	}
	
	
	/**
	 * Supplies the Context for the lazy system contact lookup in getDisplayName.
	 */
	protected abstract Context getContext();
	
	
	@Override
	public int hashCode() {
		// Hashes only the address, matching equals. The address must be non-null here.
		return mAddress.hashCode();
	}
}
