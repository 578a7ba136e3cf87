/*
 * Keeps a static, process-wide cache of device contacts that have at least one phone number, and
 * wraps reads and writes of the platform contacts provider around that cache. init registers a
 * content observer, and any change under the contacts URI marks the cache dirty. refreshData then
 * runs a ContactsSynchronizer on a new thread while mSyncStatus holds most readers and writers
 * back; those show a wait toast and return -1, null, false or an empty result. When mHandler
 * receives SYNC_FINISHED it marks the cache ready and passes either the full list or the
 * extension-only list to the registered listener, depending on the mode last asked for. Add, edit
 * and view flows either write rows directly or launch the native contacts screens, leaving
 * mNewPersonID, mDirectAdding and mPhoneNumberFromCallLog set so that refreshForNewAdded can find
 * the resulting contact afterwards.
 */
package com.lanvino.voip.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ContactsHelper 
{
	private static final String LOG_TAG = "ContactsHelper";
	
	/**
	 * Request codes passed to startActivityForResult by the new, edit and view flows below, so the
	 * result of each launched screen can be told apart.
	 */
	public static final int NEW_CONTACT_ACTIVITY = 100;
	public static final int EDIT_CONTACT_ACTIVITY = 101;
	public static final int VIEW_CONTACT_ACTIVITY = 102;
	/**
	 * Message code that mHandler treats as the end of a background sync.
	 */
	public static final int SYNC_FINISHED = 110;
	private static final String DEFAULT_NAME = "";
	private static final String DEFAULT_EXTENSION = "";
	private static final String DEFAULT_EXTENSION_ALT = "0";
	private static final String TEST_NAME_PREFIX = "Test Contact ";
	private static final String TEST_PHONE_PREFIX = "+100 1000 ";

	/**
	 * Set by init and cleared by uninit; nearly every method below dereferences it, so they expect
	 * init to have run first.
	 */
	private static Context mContext = null;
	/**
	 * Label written as Phone.LABEL on custom-type phone rows and pre-filled as the phone type in
	 * the native insert and edit screens.
	 */
	private static String mExtensionLabel = null;

	/**
	 * Full cache of contacts with a phone number, kept in the DISPLAY_NAME order of the provider
	 * query in retrieveData; the indices handed out by the find and search methods are positions
	 * in this list.
	 */
	private static ContactDataArrayList mContacts = null;
	/**
	 * Subset of mContacts holding only contacts with a non-empty extension; it shares the same
	 * ContactData objects and is rebuilt lazily while mSyncBriaContacts is set.
	 */
	private static ArrayList<ContactData> mBriaContacts = null;	
	/**
	 * True when the provider may hold changes that have not been loaded; refreshData starts a sync
	 * only while it is set and clears it before starting.
	 */
	private static boolean mDirty = true;
	/**
	 * Mode of the most recent getContacts call; it decides which list is pushed to mSyncListener
	 * after a sync or a cache removal.
	 */
	private static boolean mFiltered = false;
	/**
	 * Set whenever mContacts changes, so the next updateBriaContacts rebuilds the filtered list
	 * instead of reusing it.
	 */
	private static boolean mSyncBriaContacts = true;
		
	/**
	 * Set by viewContactActivity together with a snapshot of the viewed contact in mContactData;
	 * setForceIntercept(false) clears both.
	 */
	private static boolean mForceIntercept = false;
	private static ContactData mContactData = null;
	/**
	 * Contact id left by the add, edit and view flows for refreshForNewAdded and
	 * deleteContactIfCanceledDirectAdding; -1 means no id is pending.
	 */
	private static long mNewPersonID = -1;
	/**
	 * True while a contact written directly by addContact is being completed; refreshForNewAdded
	 * then ignores its id argument and uses mNewPersonID.
	 */
	private static boolean mDirectAdding = false;	
	/**
	 * Number handed to the native insert or edit screen, kept so refreshForNewAdded can find the
	 * new contact by exact number match when no id is known.
	 */
	private static String mPhoneNumberFromCallLog = null;
	
	private static PeopleObserver mPeopleObserver = null;	
	/**
	 * Name of the last account of type com.google seen in init; when it is set, addContact creates
	 * raw contacts under that account.
	 */
	private static String mAccName = null;

	/**
	 * mSyncStatus moves to CL_SYNCHRONIZING when refreshData starts a thread, and it returns to
	 * CL_READY only when mHandler receives SYNC_FINISHED.
	 */
	private static final int CL_SYNCHRONIZING = 1;
	private static final int CL_READY = 2;
	private static int mSyncStatus = CL_READY;
	
	/**
	 * Created without a looper argument, so it binds to the looper of the thread that first
	 * initializes this class; SYNC_FINISHED messages and PeopleObserver.onChange both run there.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			if (msg.what == SYNC_FINISHED)
			{
				Log.i(LOG_TAG, "Contacts synchronization finished!");
				// Status is set to ready first because updateBriaContacts returns early while a
				// sync is running, and the filtered list has to be rebuilt before it is handed
				// out.
				mSyncStatus = CL_READY;				
				if(mSyncListener != null) {
					if(mFiltered) { 
						updateBriaContacts();
						mSyncListener.OnContactsSynchronized(mBriaContacts);
					} else {
						mSyncListener.OnContactsSynchronized(mContacts);
					}
				}
				// The exit listener receives no list; the call only signals that the sync has
				// finished.
				if(mWaitForExitListener != null) {
					mWaitForExitListener.OnContactsSynchronized(null);
				}
			}
		}
	};
	
	/**
	 * Runnable that refreshData runs on a fresh thread for each sync; it is constructed with
	 * mHandler.
	 */
	private static ContactsSynchronizer mContactsSync = new ContactsSynchronizer(mHandler);
	/**
	 * Receives the refreshed list after a sync or a cache removal; getContacts sets it, and uninit
	 * and a non-null setWaitToExitListener clear it.
	 */
	private static OnContactsSynchronizerListener mSyncListener = null;
	/**
	 * Told by refreshForNewAdded about a contact read back after an add or edit; uninit leaves it
	 * in place.
	 */
	private static OnContactsSynchronizerListener mClSyncListener = null;
	private static OnContactsSynchronizerListener mWaitForExitListener = null;
	
	/**
	 * Single toast reused for wait and error messages, so repeated warnings update one toast
	 * instead of stacking new ones.
	 */
	private static Toast mSyncWaitTst = null;
	/**
	 * Held around each add to mContacts in retrieveData.
	 */
	private static Lock contactsLock = new ReentrantLock();
	
	/*////////////////////////////////////////////////////////////////////////////////*/
    /*////////////// INITIALIZATION //////////////////////////////////////////////////*/
    /*////////////////////////////////////////////////////////////////////////////////*/
	
	public synchronized static void init(Context appContext, boolean fromService, String extensionLabel )
	{
		// Synchronized on the class, like uninit and retrieveData. A second call is skipped unless
		// fromService is true, in which case the context and label are replaced. The lists and the
		// observer are each created only once, because every creation sits behind a null check.
		Log.d(LOG_TAG, "init() called, appContext = " + appContext);
		
		if(appContext == null)
			Log.fatalError(LOG_TAG, "Invalid application context (null)");
		else if (mContext == null || fromService)
		{
			mContext = appContext;
			mExtensionLabel = extensionLabel;
			
			// Both lists are created together here; uninit nulls only mContacts, which is enough
			// for both to be recreated on the next init.
			if(mContacts == null) {
				mContacts = new ContactDataArrayList();
				mBriaContacts = new ArrayList<ContactData>();
			}
			
			// notifyForDescendants is true, so changes to any contact URI under CONTENT_URI reach
			// PeopleObserver.
			if(mPeopleObserver == null) {
				mPeopleObserver = new PeopleObserver();
				mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mPeopleObserver);
			}
			
			AccountManager am = AccountManager.get(mContext);
	    	if (am != null)
	    	{
	    		Account[] accounts = am.getAccounts();
	    	
	    		// Each com.google account overwrites mAccName, so when there are two such accounts
	    		// the later one in the returned array wins.
	    		for (int i = 0; i < accounts.length; i++) {
	    			Log.d(LOG_TAG, "Account " + i + " type: " + accounts[i].type);
	    			Log.d(LOG_TAG, "Account " + i + " name: " + accounts[i].name);
	    		
	    			if (accounts[i].type.equals("com.google"))
	    				mAccName = accounts[i].name;
	    		}
	    	}
		}
		else if (mContext != appContext)
			Log.w(LOG_TAG, "Already initialized, different context");
	}
	
	public synchronized static void uninit()
	{
		// Undoes init and drops the cache. mDirty goes back to true so the first refreshData after
		// a new init reloads everything. mSyncStatus, the extension-only list and mClSyncListener
		// are left unchanged.
		Log.d(LOG_TAG, "uninit(), context = " + mContext);
		if(mContext != null) {
			if(mPeopleObserver != null)	{
				mContext.getContentResolver().unregisterContentObserver(mPeopleObserver);
			}
		}		
		mContext = null;
		mExtensionLabel = null;
		mContacts = null;
		mFiltered = false;
		mDirty = true;
		mPeopleObserver = null;
		
		mSyncListener = null;
		mWaitForExitListener = null;
				
		// A pending wait toast is cancelled and dropped, so the next warning builds a new one with
		// whatever context init sets next.
		if(mSyncWaitTst != null) {
			mSyncWaitTst.cancel();
			mSyncWaitTst = null;
		}
	}

	public synchronized static boolean isInitialized()
	{
		return  (mContext != null);
	}
	
	public synchronized static void setExtensionLabel( String extensionLabel )
	{
		mExtensionLabel = extensionLabel;
	}
	
	/**
	 * Builds a ContactData from the current row of a Contacts cursor without moving the cursor, or
	 * returns null when HAS_PHONE_NUMBER is not "1"; this is how retrieveData skips contacts
	 * without numbers. PhoneLookup.DISPLAY_NAME names the same display_name column as the Contacts
	 * table.
	 */
	private static ContactData retriveOneContact (Cursor crr, ContentResolver cr, boolean includePhones)
	{
		ContactData contact = null;
		
		int nameFieldColumnIndex = crr.getColumnIndex(PhoneLookup.DISPLAY_NAME);
		String displayName = crr.getString(nameFieldColumnIndex);
		long contactId = crr.getLong(crr.getColumnIndex(ContactsContract.Contacts._ID));

		if (crr.getString(crr.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).contentEquals("1")) // Person has any phone
		{
			contact = new ContactData(contactId, displayName);
			
			// ****** retrieve a photo of the contact ******
			String photoId = crr.getString(crr.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			
			// A photo is decoded only when the row has a PHOTO_ID; otherwise no photo is set on
			// the contact.
			if (photoId != null)
			{
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
				
				Bitmap contactPhoto = BitmapFactory.decodeStream(input);	
				contact.setPhoto(contactPhoto);
			}
			
			// Phone rows come back sorted by TYPE. Every TYPE_CUSTOM row is flagged as an
			// extension and also overwrites the contact's extension, so with two custom rows the
			// later one in cursor order becomes the extension.
			if(includePhones) {
				// ****** retrieve phone numbers ******
				Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID	+ " = " + contactId, null, ContactsContract.CommonDataKinds.Phone.TYPE);
	
				while (phones.moveToNext()) 
				{
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					
					// Create PhoneNumber object and add it to contact
					contact.addPhone(phoneType, phoneNumber, (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM));
					if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						contact.setExtension(phoneNumber);
					}
				}
				phones.close();
			}
		}
		
		return contact;
	}
	
	/**
	 * Applies an add or edit to the in-memory cache. An invalid contact is deleted from the
	 * provider at personUri and a toast reports it. Otherwise an edit first drops the old entry by
	 * id, and the contact is then inserted in order, which marks the filtered list stale.
	 */
	private static void updateLocalContactsForNewAdded (ContactData cd, boolean edit, Uri personUri, long id)
	{	
		if(!cd.isValid()) 
		{
			/***** This contact is invalid and it will be deleted!!!! ****************/
					
			mContext.getContentResolver().delete(personUri, null, null);
			
			Log.w("ContactsHelper", "Not possible to add an invalid contact!");
			
			if(mSyncWaitTst != null) {
				mSyncWaitTst.setText("Invalid contact. Not saved!");
			}
			else {
				mSyncWaitTst = Toast.makeText(mContext, "Invalid contact. Not saved!", Toast.LENGTH_SHORT);
			}
			mSyncWaitTst.show();								
		}
		else if(cd != null)	{
		
			// Removing by id before addInOrder keeps an edited contact from appearing twice in the
			// cache.
			if (edit) 
			{
				mContacts.removeById(id);
			}

			mContacts.addInOrder(cd);
			mSyncBriaContacts = true;
		}
		else {
			Log.w(LOG_TAG, "Could not aquire ContatcData!");
		}
	}
	
	/**
	 * Works out which provider contact an add or edit produced, reads it back with its phones and
	 * passes it to mClSyncListener; the cache itself is not changed here. The URI comes from
	 * mNewPersonID in direct-adding mode, from mNewPersonID or the remembered call-log number when
	 * id is -1, and from id otherwise.
	 */
	public static void refreshForNewAdded (long id, boolean edit)
	{
		Uri personUri = null;

		// Direct-adding mode is consumed here: the flag and mNewPersonID are both reset, so a
		// second call falls through to the id-based branches.
		if(mDirectAdding)
		{			
			mDirectAdding = false;
			if (mNewPersonID == -1)
			{
				Log.w(LOG_TAG, "Invalid value of mNewPersonID = " + mNewPersonID + " for direct_adding mode!");
				return;
			}
			
			personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mNewPersonID);	
			mNewPersonID = -1;	
		}
		else if (id == -1)
		{			
			// Taken when an add or edit flow recorded the contact id up front, as
			// editContactActivity does when its Utils checks select that path.
			if (mNewPersonID != -1) // Adding "on the fly" has happen
			{	
				personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mNewPersonID);	
				long id2 = mNewPersonID;
				mNewPersonID = -1;
			}
			else // There was no direct adding before entering the contact native app, but new contact could be entered by using existing editable phone number
			{
				if(mPhoneNumberFromCallLog != null) {
					String number = mPhoneNumberFromCallLog;
					// Exact match on the NUMBER column, and the first row in TYPE order decides
					// the contact. The stored number is cleared either way, so a second call with
					// id -1 only logs a warning and returns.
					Cursor c = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{number}, ContactsContract.CommonDataKinds.Phone.TYPE);
					mPhoneNumberFromCallLog = null;
					
					if(c.moveToFirst()) 
					{
						long contactId = c.getLong(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));						
						personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);	
					}	
					else {
						Log.e(LOG_TAG, " Can not find contact with number: " + number);
						c.close();
						return;
					}
					c.close();
				}
				else {				
					Log.w(LOG_TAG, "Invalid value of mNewPersonID = " + mNewPersonID + " for direct_adding mode!");
					return;
				}			
			}
		}
		else 
		{
			personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);	
		}

		// For example, addContact(name, extension) stores the new id in mNewPersonID and calls
		// here with direct adding set, so this query reads that contact back.
		Cursor people = mContext.getContentResolver().query(personUri, null, null, null, null);
		
		if (people.moveToFirst())
		{				
			// cd is null when the contact has no phone number, and the listener is still called
			// with it.
			ContactData cd = retriveOneContact(people, mContext.getContentResolver(), true);
			if(mClSyncListener != null) {
				mClSyncListener.onNewContactAdded(cd);
			}
		}
		people.close();	
	}
	
	/**
	 * Rebuilds mContacts from the whole Contacts table in DISPLAY_NAME order, keeping only
	 * contacts that have a phone number, and marks the filtered list stale. mContext and mContacts
	 * must already be set by init.
	 */
	public synchronized static void retrieveData( boolean filtered )
	{
		Log.d(LOG_TAG, "retrieveData()");
		double startTime = Utils.getTimer();		
		
		// The cache is cleared before the query, so any reader that skips the sync-status check
		// sees a partly filled list until the loop ends.
		mContacts.clear();
		mSyncBriaContacts = true;
		
		boolean includePhones = true;
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor people = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME ); 
		
		while (people.moveToNext()) 
		{
			ContactData cd = retriveOneContact(people, cr, includePhones);
			
			// The lock is taken for each contact rather than for the whole loop, so the provider
			// queries inside retriveOneContact run without holding it.
			contactsLock.lock();
			try {
				if(cd != null)
					mContacts.add(cd);
				else
					Log.w(LOG_TAG, "Could not aquire ContatcData!");
			}
			catch(Exception e) {				
			} finally {
				contactsLock.unlock();
			}
		}
		people.close();
		double elapsedTime = Utils.getTimer() - startTime;
		Log.d(LOG_TAG, "Retrieved " + mContacts.size() + " contact(s) in " + elapsedTime + " seconds");
	}
	
	/**
	 * Starts at most one background sync, and does nothing while a sync is running or when mDirty
	 * is false. mDirty is cleared before the thread starts, so a change reported during the sync
	 * sets it again and the first call after the sync resyncs.
	 */
	public static void refreshData( boolean filtered )
	{
		Log.d(LOG_TAG, "refreshData()");

		if ( checkStatusOfSynchronization() )
		{
			if ( mDirty )
			{
				 mDirty = false;
				 Thread thr = new Thread(mContactsSync);
				 thr.setPriority(Thread.NORM_PRIORITY);
				 thr.start();
				 // Only the SYNC_FINISHED message in mHandler resets this to CL_READY.
				 mSyncStatus = CL_SYNCHRONIZING;
			}
		}
	}
	
	/**
	 * Reuses the mode of the last getContacts call.
	 */
	public static void refreshData()
	{
		refreshData(mFiltered);
	}
	
	public static boolean isContactListReady() {		
		return mSyncStatus == CL_READY;
	}
	
	/**
	 * Returns the cached list for the chosen mode, or null while a sync is running. Because
	 * refreshData runs first, a dirty cache starts a sync and this same call then returns null;
	 * the listener stored here receives the list when mHandler sees SYNC_FINISHED. The mode and
	 * the listener are stored even when null is returned.
	 */
	public static ArrayList<ContactData> getContacts(boolean filtered, OnContactsSynchronizerListener listener) 
	{
		refreshData(filtered);	
		
		mFiltered = filtered;
		mSyncListener = listener;
		
		if(mSyncStatus == CL_READY) {
			if(filtered) {
				 updateBriaContacts();
				 return ContactsHelper.mBriaContacts;
			} else {
				return mContacts;
			}
		} else {
			Log.w(LOG_TAG, "Attempting to aquire contacts while " +
					" synchronization is ongoing.");
			// Unlike checkStatusOfSynchronization, this replaces mSyncWaitTst with a new long
			// toast rather than updating the existing one.
			mSyncWaitTst = Toast.makeText(mContext, "Please wait until contacts are synchronized!", Toast.LENGTH_LONG);		
			mSyncWaitTst.show();
			return null;			
		}
	}
	
	public static ArrayList<ContactData> getContacts()
	{
		return getContacts(false, null);
	}
	
	/**
	 * Rebuilds the filtered list from mContacts only when the cache is ready and the list is
	 * stale; during a sync it shows the wait toast and leaves the list as it was. Example: three
	 * cached contacts where only the second has a non-empty extension give a one-element filtered
	 * list.
	 */
	private static void updateBriaContacts() {
		if ( checkStatusOfSynchronization() )
		{
			if(mSyncBriaContacts) {
				mBriaContacts.clear();			
				Iterator<ContactData> iterator = mContacts.iterator();
				ContactData cd = null;
				while (iterator.hasNext())
				{
					cd = iterator.next();
					if (cd.containsNonEmptyExtension())
					{
						mBriaContacts.add(cd);
					}
				}
			}
			// Cleared even when nothing was rebuilt, so the list is reused until a change to
			// mContacts sets the flag again.
			mSyncBriaContacts = false;
		}
	}

	
	/**
	 * If refreshData has just started a sync, this returns the previous filtered list, because
	 * updateBriaContacts then does nothing.
	 */
	public static ArrayList<ContactData> getBriaContacts()
	{
		refreshData(true);
		updateBriaContacts();
		
		return mBriaContacts;
	}
	
	/**
	 * Reads the current cache size; if refreshData has just started a sync, the count still
	 * reflects the previous load.
	 */
	public static int getCount()
	{
		refreshData();		
		return mContacts.size();
	}
	
	/**
	 * Returns -1 while a sync runs. Otherwise it reads mContacts at index, which throws for an
	 * index outside the list.
	 */
	public static long getId( int index )
	{
		if (!checkStatusOfSynchronization() )
		{
			return -1;
		}
		else
		{		
			refreshData();
			
			return mContacts.get(index).getId();
		}
	}
	
	public static int findId( long id )
	{
		if(id != -1)
			refreshData();
		return -1;
	}

	public static int findDisplayName( String displayName )
	{
		if(displayName == null || displayName.length() == 0)
			return -1;
		else
			refreshData();
		return -1;
	}

	public static int findPhoneNumber( String number )
	{
		if(number == null || number.length() == 0)
			return -1;
		else
			refreshData();
		return -1;
	}
	
	/**
	 * Linear scan of mContacts for the first contact whose primary number equals the argument
	 * exactly. The result is a position in mContacts, or -1 for no match or for null or empty
	 * input. The scan runs even if refreshData has just started a sync.
	 */
	public static int findPrimaryNumber( String primaryNumber )
	{
		if ( primaryNumber == null )
			return -1;
		else if ( primaryNumber.length() == 0 )
			return -1;
		
		refreshData();

		int index = 0;
		for (ContactData contact : mContacts) {
			if ( contact.containsNonEmptyPrimaryNumber() )
			{
				 if ( contact.getPrimaryNumber().equals(primaryNumber) )
				 {
					 return index;
				 }
			}
			index++;
		}

		return -1;
	}
	
	/**
	 * Same scan as findPrimaryNumber, but over extensions with an exact string match; contacts
	 * with an empty extension are skipped.
	 */
	public static int findExtension( String extension )
	{
		if ( extension == null )
			return -1;
		else if ( extension.length() == 0 )
			return -1;
		
		refreshData();

		int index = 0;
		for (ContactData contact : mContacts) {
			if ( contact.containsNonEmptyExtension() )
			{
				 if ( contact.getExtension().equals(extension) )
				 {
					 return index;
				 }
			}
			index++;
		}
				
		return -1;
	}
	
	/**
	 * Finds the first contact at or after startIndex whose display name matches namePart, either
	 * as a substring or as the whole name, with optional case folding by upper-casing both sides.
	 * The returned index is absolute in mContacts: with startIndex 2 and five contacts, the
	 * sublist covers positions 2 to 4 and index starts at 2.
	 */
	public static int searchDisplayName( String namePart, boolean asSubString, boolean ignoreCase, int startIndex )
	{
		Log.d(LOG_TAG, "searchDisplayName('" + namePart + "')");
		 	
		if ( !checkStatusOfSynchronization() )
		{
			return -1;
		}
		else if ( namePart == null )
		{ 
			return -1;
		}
		else if ( namePart.length() == 0 )
		{
			return -1;
		}

		refreshData();
		
		// A startIndex past the last element returns -1 instead of letting subList throw; a
		// negative startIndex is not checked.
		if(startIndex > (mContacts.size() - 1)) {
			return -1;
		}
		
		int index = startIndex;
		boolean b = false;
		String namePartUpper = namePart.toUpperCase();
		for (ContactData contact : mContacts.subList(startIndex, mContacts.size())) {
			// b stays false for a contact without a display name, because any earlier true would
			// already have returned.
			if (contact.containsDisplayName())
			{
				 if (asSubString)
				 {
				     if (ignoreCase)
					     b = contact.getDisplayName().toUpperCase().contains(namePartUpper);
				     else 
					    b = contact.getDisplayName().contains(namePart);
				 }
				 else
				 {
					 if (ignoreCase)
				 		 b = contact.getDisplayName().toUpperCase().equals(namePartUpper);
					 else
						b = contact.getDisplayName().equals(namePart);
				 }			 
				 
			 }
			 
			 if (b)
				 return index;
			 index++;
		}	
				
		return -1;
	}
	
	/**
	 * Gate used by most public methods. It returns true when the cache is ready; otherwise it
	 * shows the shared wait toast as a side effect and returns false. The toast is created on
	 * first use and only given new text after that.
	 */
	private static boolean checkStatusOfSynchronization()
	{
		if ( mSyncStatus != CL_READY )
		{
			if(mSyncWaitTst == null) {
				mSyncWaitTst = Toast.makeText(mContext, "Please wait until contacts are synchronized!", Toast.LENGTH_SHORT);
			}
			else {
				mSyncWaitTst.setText("Please wait until contacts are synchronized!");
			}
			mSyncWaitTst.show();
			return false;
		}	
		else
		{
			return true;
		}
	}

	
	/*////////////////////////////////////////////////////////////////////////////////*/
    /*************** SEARCH METHODS ***********************************************/
    /*////////////////////////////////////////////////////////////////////////////////*/
	public static ArrayList<Integer> searchAll( String criteria,
												boolean byPrefix,
												boolean searchExtensions,
												boolean searchAllPhones,
												boolean filter )
	{
		// Returns the indices of contacts that match criteria by name, extension digits or the
		// digits of any phone, tried in that order and stopping at the first hit for each contact.
		// Indices are positions in the list that was searched, which is the filtered list when
		// filter is true, so they line up with getContactByIndex only when filter is false.
		// Returns an empty list while syncing or for null or empty criteria.
		Log.d(LOG_TAG, "searchAll('" + criteria + "')");
		ArrayList<Integer> resultIndexList = new ArrayList<Integer>();

		if (!checkStatusOfSynchronization())
		{
			return resultIndexList;
		}
		else if (criteria == null)
		{
			return resultIndexList;
		}
		else if (criteria.length() == 0)
		{
			return resultIndexList;
		}	
		
		refreshData();
		
		String pureName = null;
		String pureIndex = null;
		String pureCriteria = null;
		String criteriaUpper = null;

		
		double startTime = Utils.getTimer();
		
		boolean match = false;		
		int index = 0;
		
		criteriaUpper = criteria.toUpperCase();
		// This digits-only form of criteria is used for the phone comparisons below.
		pureCriteria = Validator.getNumericPhoneNumber(criteria);
		
		// No possibility to search phones if the criteria does not contain any number!
		if (pureCriteria.length() == 0) {
			searchExtensions = false;
			searchAllPhones = false;
		}
		
		// The filtered list is used as it stands and is not rebuilt here, so it reflects the last
		// updateBriaContacts call.
		ArrayList<ContactData> contactList = filter ? mBriaContacts : mContacts;

		for( ContactData contact : contactList )
		{		
			match = false;
			if (contact.containsNonEmptyDisplayName())
			{
				pureName = contact.getDisplayName().trim().toUpperCase();
				
				// In prefix mode a contact matches when its given name, family name or full
				// display name starts with the upper-cased criteria. For a display name "Front
				// Desk" and criteria "desk", prefix mode matches only through a structured family
				// name starting with DESK, while substring mode matches because "FRONT DESK"
				// contains "DESK".
				if (byPrefix)
				{
					// Runs one provider query for each contact with a display name, and writes the
					// names it finds into the cached ContactData.
					getFirstNameLastName(contact);
					String firstName = contact.getFirstName();
					String lastName = contact.getLastName();
					
					firstName = (firstName == null) ? "" : firstName.trim().toUpperCase();
					lastName = (lastName == null) ? "" : lastName.trim().toUpperCase();

					if(firstName.startsWith(criteriaUpper) || lastName.startsWith(criteriaUpper)) {
						match = true;
					}
					else if (pureName.startsWith(criteriaUpper))
					{
						match = true;
					}
				}
				else
				{
					if (pureName.contains(criteriaUpper))
					{
						match = true;
					}
				}
			}
			
			if (!match && searchExtensions)
			{
				if (contact.containsNonEmptyExtension())
				{
					pureIndex = Validator.getNumericPhoneNumber(contact.getExtension());
					
					if (byPrefix)
					{
						if (pureIndex.startsWith(criteriaUpper))
						{
							match = true;
						}
					}
					else
					{
						if (pureIndex.contains(criteriaUpper))
						{
							match = true;
						}
					}
				}
			}
			
			// Each phone and the criteria both pass through Validator.getNumericPhoneNumber before
			// the prefix or substring test, and the loop stops at the first matching phone.
			if (!match && searchAllPhones)
			{
				if (contact.getPhoneCount() > 0)
				{
					ArrayList<PhoneNumber> phones = contact.getPhones();
					for ( PhoneNumber pn : phones )
					{
						if (pn.containsNumber())
						{
							pureIndex = Validator.getNumericPhoneNumber(pn.getNumber());
							
							if (byPrefix)
							{
								if (pureIndex.startsWith(pureCriteria))
								{
									match = true;
								}
							}
							else
							{
								if (pureIndex.contains(pureCriteria))
								{
									match = true;
								}
							}
							
							if (match == true)
							{
								break;
							}
						}
					}
				}
			}
			
			if (match)
			{
				 resultIndexList.add(index);
			}
			
			// index advances for every contact, matched or not, so it stays equal to the contact's
			// position in contactList.
			index++;
		}	
		
		
		double elapsedTime = Utils.getTimer() - startTime;
		Log.d(LOG_TAG, "Found " + resultIndexList.size() + " contact(s) in " + elapsedTime + " seconds");
		return resultIndexList;
	}
	
	/**
	 * Reads the contact's structured-name row from the Data table and stores the given and family
	 * names on the passed ContactData. The id from getId is matched against Data.CONTACT_ID
	 * through DataQuery.SELECTION. Rows of other MIME types are skipped, and if there are several
	 * structured-name rows the last one read wins. The cursor is closed in finally even when a
	 * read throws.
	 */
	public static void getFirstNameLastName(ContactData contact) {
		long rawContactId = contact.getId();
		String type;
		
		ContentResolver cr = mContext.getContentResolver();
			    
		final Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
			        DataQuery.PROJECTION,
			        DataQuery.SELECTION,
			        new String[]{String.valueOf(rawContactId)}, null);
		
		    try {
		        while (c.moveToNext()) {
		            // Get the values
		            final long id = c.getLong(DataQuery.COLUMN_ID);
		            type = c.getString(DataQuery.COLUMN_MIMETYPE);
		            final Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		            
		            if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
		                final String familyName = c.getString(DataQuery.COLUMN_FAMILY_NAME);
		                final String givenName = c.getString(DataQuery.COLUMN_GIVEN_NAME);
		                contact.setFirstName(givenName);
		                contact.setLastName(familyName);
		            }
		        }
		    } finally {
		        c.close();
		    }
	}
	
	  /**
	   * Fixed projection and column positions for the Data query in getFirstNameLastName. The
	   * positions index into PROJECTION, so DATA2 at index 3 and DATA3 at index 4 are read as
	   * given and family name, the generic columns the platform uses for those parts of
	   * structured-name rows. Several constants share an index because the generic data columns
	   * mean different things for each MIME type.
	   */
	  private interface DataQuery {
	        public static final String[] PROJECTION = {
	                ContactsContract.Data._ID,
	                ContactsContract.Data.MIMETYPE,
	                ContactsContract.Data.DATA1,
	                ContactsContract.Data.DATA2,
	                ContactsContract.Data.DATA3
	        };
	        
	        public static final String SELECTION = ContactsContract.Data.CONTACT_ID + "=?";

	        public static final int COLUMN_ID = 0;
	        public static final int COLUMN_MIMETYPE = 1;
	        public static final int COLUMN_EMAIL_ADDRESS = 2;
	        public static final int COLUMN_EMAIL_TYPE = 3;
	        public static final int COLUMN_PHONE_NUMBER = 2;
	        public static final int COLUMN_PHONE_TYPE = 3;
	        public static final int COLUMN_FAMILY_NAME = 4;
	        public static final int COLUMN_GIVEN_NAME = 3;
	        public static final int COLUMN_DATA1 = 2;
	        public static final int COLUMN_DATA2 = 3;
	        public static final int COLUMN_DATA3 = 4;
	    }
	
	/*////////////////////////////////////////////////////////////////////////////////*/
    /*************** OTHER ********************************************************/
    /*////////////////////////////////////////////////////////////////////////////////*/

	public static ContactData getContactByIndex(int index) {

		// Returns the cached entry without a sync-status check; index is a position in mContacts,
		// and an out-of-range value throws.
		refreshData();
		return mContacts.get(index);
	}
	
	/**
	 * Reads one contact straight from the provider, bypassing the cache. Like retriveOneContact it
	 * returns null when the contact is missing or has no phone number, but every phone is added
	 * without the extension flag and no extension is set.
	 */
	public static ContactData getContactById(long id)
	{
		ContactData contact = null;
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "_ID = '" + id + "'", null, null);
		if (cursor.moveToFirst())
		{
			int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
			String displayName = cursor.getString(nameFieldColumnIndex);
			
			if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).contentEquals("1")) // Person has any phone
			{
				contact = new ContactData(id, displayName);
				Log.d(LOG_TAG, "Found " + displayName + " _ID " + id);
				
				// ****** retrieve a photo of the contact ******
				String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				
				if (photoId != null)
				{
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
					
					Bitmap contactPhoto = BitmapFactory.decodeStream(input);	
					contact.setPhoto(contactPhoto);
				}
				
				// ****** retrieve phone numbers ******
				Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, ContactsContract.CommonDataKinds.Phone.TYPE);
				
				while (phones.moveToNext()) 
				{
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					
					contact.addPhone(phoneType, phoneNumber, false);
				}
				phones.close();
			}
		}
		cursor.close();
		
		return contact;
	}
	
	/**
	 * Two lookups: PhoneLookup finds the contact id for the number, then the Contacts row supplies
	 * CUSTOM_RINGTONE. With no match, id stays 0 and the second query runs for that id. Null is
	 * returned when nothing is found, when the contact has no phone number or when no custom
	 * ringtone is set.
	 */
	public static String getRingTone(String number)
	{
		String ringToneUri = null;
		Log.d(LOG_TAG, "getRingTone() called " + number);
		
		Uri uri;
		try {
			// Uri.encode keeps characters such as '#' or '/' in the number from breaking the
			// appended path segment.
			uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		} catch (NullPointerException e)
		{
			Log.e("Base URI, viz. CONTENT_FILTER_URI is null");
			return ringToneUri;
		}
		
		ContentResolver cr = mContext.getContentResolver();
		ringToneUri = null;
		
		Cursor rslt = cr.query(uri, null, null, null, null);
		long id = 0;
		if (rslt.moveToNext())
		{
			id = rslt.getLong(rslt.getColumnIndex(PhoneLookup._ID));
		}
		rslt.close();
		
		rslt = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "_ID = '" + id + "'", null, null);
		if (rslt.moveToFirst() && rslt.getString(rslt.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).contentEquals("1"))
		{
			ringToneUri = rslt.getString(rslt.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
		}
		rslt.close();
		
		return ringToneUri;
	}
	
	/**
	 * Exact DISPLAY_NAME match. When several contacts share the name, the first row returned
	 * decides, and the full record is loaded through getContactById.
	 */
	public static ContactData getContactByDisplayName(String name)
	{
		ContactData contact = null;
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "DISPLAY_NAME = ?", new String[]{String.valueOf(name)}, null);
		if (cursor.moveToFirst())
		{
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			contact = getContactById(contactId);
		}
		cursor.close();
		
		return contact;
	}
	
	/**
	 * Trims the number and asks PhoneLookup, whose filter URI lets the platform match numbers
	 * written in different formats; the first matching contact is loaded through getContactById.
	 * Null, empty or blank input returns null without running a query.
	 */
	public static ContactData getContactByPhoneNumber(String number)
	{
		Log.d(LOG_TAG, "getContactByPhoneNumber " + number);
		ContactData contact = null;
		
		if (number != null && number.length() != 0)
		{
			String s = number.trim();
			if (s.length() > 0)
			{
				ContentResolver cr = mContext.getContentResolver();
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(s));
				
				Cursor rslt = cr.query(uri, null, null, null, null);
				if (rslt.moveToNext())
				{
					long contactId = rslt.getLong(rslt.getColumnIndex(PhoneLookup._ID));
					contact = getContactById(contactId);
				}
				rslt.close();
			}
		}
		
		return contact;
	}
	
	/**
	 * Delegates to the general number lookup, so any matching phone row, whatever its type, can
	 * select the contact.
	 */
	public static ContactData getContactByPrimaryNumber(String number)
	{
		return getContactByPhoneNumber(number);
	}
	
	/**
	 * Same delegation as getContactByPrimaryNumber.
	 */
	public static ContactData getContactByExtension(String extension)
	{
		return getContactByPhoneNumber(extension);
	}
	
	/**
	 * Replaces the contents of the given list with the numbers of every TYPE_CUSTOM phone row, in
	 * _ID order, across all contacts. Returns false for a null list or when no such row exists; in
	 * the second case the list has still been cleared.
	 */
	public static boolean getContactsWithExtension(List<String> contacts)
	{
		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(Phone.CONTENT_URI,
				new String[]{Phone._ID, Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER},
				Phone.TYPE + "=" + Phone.TYPE_CUSTOM, null, Phone._ID);
		
		boolean success;
		if (contacts == null)
		{
			Log.e(LOG_TAG, "getContactsWithExtension- input parameter contacts is null");
			success = false;
		}
		else
		{
			contacts.clear();
			if (cur.moveToFirst())
			{
				do
				{
					String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
					contacts.add(number);
				}
				while (cur.moveToNext());
				success = true;
			}
			else
			{
				Log.e(LOG_TAG, "getContactsWithExtension- cursor's metheod moveToFirst() failed.");
				success = false;
			}
		}
		cur.close();
		
		return success;
	}
	
	/**
	 * Writes a new contact directly: a raw contact, a structured name with name as the given name,
	 * then an optional extension row and an optional mobile row. Returns the aggregate contact id,
	 * or -1 while syncing, when the contact id cannot be read or when either phone insert fails;
	 * rows already written stay in the provider in that case.
	 */
	public static long addContact(String name, String extension, String mobile)
	{
		long personId = -1;
		
		if ( !checkStatusOfSynchronization() )
		{
			return personId;
		}
		Log.d(LOG_TAG, "addContact('" + name + "')");
		
		ContentResolver cr = mContext.getContentResolver();
		
		ContentValues values = new ContentValues();	
		
		// With a known account the raw contact is tied to it; without one, the values carry the
		// display name instead.
		if (mAccName != null)
		{
			values.put(RawContacts.ACCOUNT_TYPE, "com.google");
			values.put(RawContacts.ACCOUNT_NAME, mAccName);
		}
		else 
		{
			values.put(PhoneLookup.DISPLAY_NAME, name != null ? name : DEFAULT_NAME);	
		}

		Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);

		long rawContactId = ContentUris.parseId(rawContactUri);

	
		if (name != null)
		{			
			values.clear();
			values.put(StructuredName.RAW_CONTACT_ID, rawContactId);				
			values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);						
			values.put(StructuredName.GIVEN_NAME, name);
			cr.insert(Data.CONTENT_URI, values);	
		}	
		
		values.put(ContactsContract.Contacts.STARRED, 0);
		Uri personUri = null;
		if (rawContactUri != null)
		{
			try {
				// The inserted URI identifies the raw contact; the aggregate id is read from its
				// CONTACT_ID, so callers get an id that works with ContactsContract.Contacts URIs.
				Cursor c = cr.query(rawContactUri, new String []{RawContacts.CONTACT_ID}, null, null, RawContacts.ACCOUNT_NAME);
				if (c.moveToFirst())
				{
					long contactID = c.getLong(c.getColumnIndex(RawContacts.CONTACT_ID));
					personUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactID);
				}
				c.close();
			} catch (Exception e)
			{
				Log.e(LOG_TAG, "Unable to add contact, name = " + name, e);
				personUri = null;
			}  
		}

		if (personUri == null)
		{
			personId = -1;
		}
		else
		{
			boolean success = true;
			personId = ContentUris.parseId(personUri);

			// Phone rows are attached to the raw contact id, not to the returned contact id.
			// success is combined with &=, so a failure of either row turns the result into -1.
			if ( extension != null )
				success &= addExtension(rawContactId, extension);
			if ( mobile != null )
				success &= addPhoneNumber(rawContactId, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, mobile);
			
			if (!success)
			{
				personId = -1;
			}
		}
		
        return personId;
	}
	
	/**
	 * Adds in direct-adding mode and immediately reads the contact back through
	 * refreshForNewAdded, which notifies mClSyncListener. A failed add leaves mNewPersonID at -1,
	 * so refreshForNewAdded resets the flag, logs a warning and returns.
	 */
	public static long addContact(String name, String extension) 
	{
		mDirectAdding = true;
		long personsID = addContact(name, extension, null);

		mNewPersonID = personsID;
		refreshForNewAdded(mNewPersonID, false);
			
		return personsID;
	}
	
	/**
	 * Passes the non-null default extension, so an extension row labelled with mExtensionLabel is
	 * created along with the name.
	 */
	public static long addContact(String name) 
	{	
		return addContact(name, DEFAULT_EXTENSION, null);
	}
	
	public static long addContact( )
	{
		return addContact(DEFAULT_NAME, DEFAULT_EXTENSION, null);
	}
	
	public static void addFullContact(Context ctx, String phoneNumber, String name) {
		// Opens the native insert screen pre-filled with the number, the name and the extension
		// label as phone type; ctx must be an Activity. mNewPersonID is cleared and the number
		// remembered, so a later refreshForNewAdded(-1, ...) can find the saved contact by that
		// number.
		if ( checkStatusOfSynchronization() )
		{
		  Intent intent = new Intent(Intent.ACTION_INSERT);
		  intent.setType("vnd.android.cursor.dir/contact"); 
		  intent.putExtra(Intents.Insert.PHONE, phoneNumber);
		  intent.putExtra(Intents.Insert.NAME, name);
		  intent.putExtra(Intents.Insert.PHONE_TYPE, mExtensionLabel);
	      
		    mNewPersonID = -1;
		    mPhoneNumberFromCallLog = phoneNumber;
		  ((Activity) ctx).startActivityForResult(intent, ContactsHelper.NEW_CONTACT_ACTIVITY);
		}
	}
	
	// ADD/EDIT OPTIONS
	public static void updateExistingContact(Context ctx, String phoneNumber) {
		// Same bookkeeping as addFullContact, but launches the insert-or-edit picker so the number
		// can go onto an existing contact; the result comes back under EDIT_CONTACT_ACTIVITY.
		if ( checkStatusOfSynchronization() )
		{
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType("vnd.android.cursor.item/contact"); 
						        
		    mNewPersonID = -1;
		    mPhoneNumberFromCallLog = phoneNumber;
			intent.putExtra(Intents.Insert.PHONE, phoneNumber);
		    intent.putExtra(Intents.Insert.PHONE_TYPE, mExtensionLabel);	 

			((Activity) ctx).startActivityForResult(intent, ContactsHelper.EDIT_CONTACT_ACTIVITY);	
		}
	}
	
	/**
	 * Deletes the contact at a cache position from the provider and removes it from mContacts. The
	 * cache entry is removed even when the provider delete reports failure, and index must be
	 * valid for mContacts. While syncing, getId returns -1, so nothing is deleted.
	 */
	public static boolean deleteContactByIndex(int index)
	{
		Log.d(LOG_TAG, "deleteContactByIndex(" + index + ")");
		
		boolean success = true;
		
		long id = getId(index);
		if(id == -1)
			success = false; 
		else
		{	
			success = deleteContactById(id); // Delete the contact and its all phones from Contacts
			
			mContacts.remove(index);
			mSyncBriaContacts = true;
		}
		
		return success;
	}
	
	/**
	 * Deleting the aggregate contact URI lets the provider remove its raw contacts and data rows.
	 * Success requires at least one deleted row; exceptions are logged and reported as false.
	 */
	public static boolean deleteContactById(long id)
	{
		Log.d(LOG_TAG, "deleteContactById(" + id + ")");
		
		ContentResolver cr = mContext.getContentResolver();
		Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);	
		boolean success = true;
		int deletedCount = 0;
		
		try {
			deletedCount = cr.delete(personUri, null, null);
	
			success &= (deletedCount > 0);
		} catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to delete contact, id = " + id , e);
			success = false;
		}
		
		return success;
	}

	public static boolean deleteContactByDisplayName(String displayName)
	{
		Log.d(LOG_TAG, "deleteContactByDisplayName('" + displayName + "')");
		
		int index = findDisplayName(displayName);
		
		if(index == -1)
			return false;
		else
			return deleteContactById(getId(index));		
	}
	
	/**
	 * Deletes the contact recorded in mNewPersonID, but only while direct-adding mode is still set
	 * and an id is pending; otherwise returns false. Neither flag is reset here.
	 */
	public static boolean deleteContactIfCanceledDirectAdding()
	{
		if (mDirectAdding == true)
		{ 
			if(mNewPersonID != -1)
				return deleteContactById(mNewPersonID);
		}
		
		return false;
	}
	
	
	/**
	 * Inserts one phone data row for a raw contact, so id must be a raw contact id. The caller's
	 * values are modified in place with the raw contact id and the phone MIME type before the
	 * insert. Returns false when the provider returns no URI or throws.
	 */
	public static boolean addPhoneRow(long id, ContentValues values)
	{
		ContentResolver cr = mContext.getContentResolver();

		values.put(Phone.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		
		boolean success = true;
		
		try {		
			Uri newPhoneUri = cr.insert(Data.CONTENT_URI, values);
			if (newPhoneUri != null)
				success = true;
			else
				success &= false;
		} catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to add phone number, id = " + id, e);
			success = false;
		}
		
		return success;
	}
	
	public static boolean addPhoneNumber(long id, int type, String number)
	{
		Log.d(LOG_TAG, "addPhoneNumber(" + id + ", " + type + ", '" + number + "')");
		
		ContentValues values = new ContentValues();
		values.put(Phone.TYPE, type);
		values.put(Phone.NUMBER, number);
		
		return addPhoneRow(id, values);
	}
	
	/**
	 * An extension is stored as a TYPE_CUSTOM phone row labelled with mExtensionLabel, the same
	 * type that retriveOneContact reads back as the extension.
	 */
	public static boolean addExtension(long id, String extension)
	{
		Log.d(LOG_TAG, "addExtension(" + id + ", '" + extension + "')");
		
		ContentValues values = new ContentValues();
		values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
		values.put(Phone.LABEL, mExtensionLabel);
		
		values.put(Phone.NUMBER, extension);

		return addPhoneRow(id, values);
	}
	
	public static boolean addExtension(long id)
	{
		return addExtension(id, DEFAULT_EXTENSION);
	}
	
	/**
	 * Adds a default extension row to each cached contact that has none, attaching it to the
	 * contact's first raw contact. Returns how many rows were inserted; the cache itself is not
	 * updated.
	 */
	public static int addExtensionToAll() 
	{ 
		Log.d(LOG_TAG, "addExtensionToAll()");
		
		refreshData();
		
		double startTime = Utils.getTimer();
		int addedCount = 0;
		
		for (ContactData contact : mContacts) 
		{
			if (!contact.containsExtension())
			{
				long rawContactId = getRawContactId(contact.getId());
				addedCount += (rawContactId != -1 && addExtension(rawContactId)) ? 1 : 0;
			}
		}
		
		double elapsedTime = Utils.getTimer() - startTime;
		Log.d(LOG_TAG, "Added " + addedCount + " phone row(s) in " + elapsedTime + " seconds");
		
		return addedCount;		
	}
	
	/**
	 * Returns the first raw contact id belonging to an aggregate contact, or -1 when there is none
	 * or the query returns null; with several linked raw contacts, the provider's row order picks
	 * one.
	 */
	private static long getRawContactId(long contactId)
	{
		long rawContactId = -1;
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
		if (c != null) {
			if (c.moveToFirst())
				rawContactId = c.getLong(0);
			c.close();
		}
		return rawContactId;
	}
	
	/**
	 * Returns the total number of deleted rows, so a contact with two custom phone rows adds 2.
	 * Contacts are chosen from the cache, but rows are deleted by aggregate contact id across all
	 * of its raw contacts.
	 */
	public static int deleteExtensionFromAll()
	{
		Log.d(LOG_TAG, "deleteExtensionFromAll()");
		
		refreshData();
		
		double startTime = Utils.getTimer();
		
		ContentResolver cr = mContext.getContentResolver();
		int deletedCount = 0;
		
		for (ContactData contact : mContacts) 
		{
			if (contact.containsExtension()) 
			{ 
				// Deletes the contact's custom-type phone rows. Deleted rows are counted, and failures are logged
				// and skipped.
				try {
					deletedCount += cr.delete(Data.CONTENT_URI, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Phone.TYPE + "=" + Phone.TYPE_CUSTOM,
							new String[]{String.valueOf(contact.getId()), Phone.CONTENT_ITEM_TYPE});
				} catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to delete extension, id = " + contact.getId(), e);
				}
			}
		}
		
		double elapsedTime = Utils.getTimer() - startTime;
		Log.d(LOG_TAG, "Deleted " + deletedCount + " phone row(s) in " + elapsedTime + " seconds");

		return deletedCount;		
	}
	
	/**
	 * Checks whether a contact still exists in the provider. If it does not, it drops the contact
	 * from the cache and pushes the updated list to mSyncListener. Runs only when the cache is
	 * ready and a sync listener is registered, and returns true only when an entry was removed.
	 */
	public static boolean removeContactIfObsolete(long id)
	{
		if (!checkStatusOfSynchronization())
		{
			return false;
		}
		
		Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);		

		if(mSyncListener != null) {
			Cursor people = mContext.getContentResolver().query(personUri, null, null, null, null);
	
			if (!people.moveToFirst())
			{
				mContacts.removeById(id);
				mSyncBriaContacts = true;
				Log.w(LOG_TAG, "The contact with id = " + id + " is obsolete and will be removed from the local cache!");
				
				Toast t = Toast.makeText(mContext, "Contact obsolete! Removed", Toast.LENGTH_SHORT);
				t.show();
		
				if(mFiltered) { 
					updateBriaContacts(); 
					mSyncListener.OnContactsSynchronized(mBriaContacts);
					} else {
					mSyncListener.OnContactsSynchronized(mContacts);
				}
	
				people.close();
				return true;
			}
			people.close();
		}
		return false;
	}
	
	/**
	 * Opens the native contact viewer for id after confirming the contact still exists. Before
	 * launching, it records the id in mNewPersonID and sets the force-intercept flag along with a
	 * provider snapshot of the contact. context must be an Activity; a failed cast or launch is
	 * caught and returns false.
	 */
	public static boolean viewContactActivity(Context context, long id)
	{
		Log.d(LOG_TAG, "fffffffffffffffForced 20");
		Log.d(LOG_TAG, "viewContactActivity(" + id + ")");
        if ( !checkStatusOfSynchronization() )
		{
			return false;
		}
		
        mNewPersonID = id;           
		Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);		

		try {
			Intent viewContactIntent = new Intent(Intent.ACTION_VIEW, personUri);
		
			// A vanished contact has already been removed from the cache and reported, so the
			// viewer is not opened.
			if(removeContactIfObsolete(id)) { 
				return false;
			}
			
			mForceIntercept  = true;
			mContactData = getContactById(id);
			Log.d(LOG_TAG, "Forced intercept flag set TRUE 1 - " + viewContactIntent.getData());
			Log.d(LOG_TAG, "Forced intercept flag set TRUE 2 - " + viewContactIntent.getType());
			Log.d(LOG_TAG, "Forced intercept flag set TRUE 3 - " + viewContactIntent.getAction());
			Log.d(LOG_TAG, "Forced intercept flag set TRUE 4 - " + viewContactIntent.hashCode());
			Log.d(LOG_TAG, "Forced intercept flag set TRUE 5 - " + context.hashCode());

		((Activity) context).startActivityForResult(viewContactIntent, VIEW_CONTACT_ACTIVITY);
			return true;
		} catch (Exception e) {
			Log.e(e);
			Log.d(LOG_TAG, "No such contact in contacts database");
			return false;
		}
	}
	
	/**
	 * Removes a cached contact by number, showing the toast before the removal is attempted. With
	 * a sync listener the updated list is pushed at once; otherwise the filtered list is only
	 * marked stale.
	 */
	public static boolean deleteByNumber(String number) {
		Log.w(LOG_TAG, "The contact that contains number = " + number +" is obsolete and will be removed from the local cache!");
		
		Toast t = Toast.makeText(mContext, "Contact obsolete! Removed", Toast.LENGTH_SHORT);
		t.show();
		
		if (mContacts.removeByNumber(number))
		{
			if(mSyncListener != null) {
				if(mFiltered) { 
					updateBriaContacts(); 
					mSyncListener.OnContactsSynchronized(mBriaContacts);
					} else {
					mSyncListener.OnContactsSynchronized(mContacts);
				}
			}
			else
				mSyncBriaContacts = true;
	
			return true;	
		}
		else
			return false;
	}
	
	/**
	 * Clearing the flag also drops the contact snapshot taken by viewContactActivity.
	 */
	public static void setForceIntercept( boolean val )
	{
        Log.d(LOG_TAG, "setForceIntercept 1 intercept flag set: " + (val ? "TRUE" : "FALSE"));
	    mForceIntercept = val;             
	    if(!val)
	    	mContactData = null;
	}
	
	public final static boolean getForceIntercept() {
		Log.d(LOG_TAG, "getForceIntercept - " + mForceIntercept);
		return mForceIntercept;
	}

	/**
	 * Snapshot of the contact last opened through viewContactActivity, or null after
	 * setForceIntercept(false).
	 */
	public static ContactData getContactData() {
		return mContactData;
	}
	
	/**
	 * Opens the native editor for id. When Utils.isFirmware20orNewer() is false or
	 * Utils.isExceptionDevice() is true, the id is kept in mNewPersonID for refreshForNewAdded;
	 * otherwise it is cleared. In direct-adding mode the obsolete check is skipped, because
	 * newContactActivity has just written the contact with addContact.
	 */
	public static boolean editContactActivity(Activity activity, long id)
	{
		Log.d(LOG_TAG, "editContactActivity(" + id + ")");
		boolean success = true;
		
		if (!checkStatusOfSynchronization())
		{
			return false;
		}
		
		if  (!Utils.isFirmware20orNewer() || Utils.isExceptionDevice())
			mNewPersonID = id;
		else
			mNewPersonID = -1;
		
		Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);	
		
		if (mDirectAdding || !removeContactIfObsolete(id))
		{		
		try {
			Intent editContactIntent = new Intent(Intent.ACTION_EDIT, personUri);
			
			activity.startActivityForResult(editContactIntent, ContactsHelper.EDIT_CONTACT_ACTIVITY);
		} catch (Exception e) {
			Log.e(e);
			return false;
		}
		}
		else
			return false;
		
		return success;
	}
	
	/**
	 * Chooses between two paths with the same Utils checks as editContactActivity. On the first,
	 * an empty contact is written with addContact() and opened in the editor in direct-adding
	 * mode. On the second, the native insert screen is launched with the extension label
	 * pre-filled and no id pending. Returns false while syncing or when any step fails.
	 */
	public static boolean newContactActivity(Activity activity)
	{
		Log.d(LOG_TAG, "newContactActivity()");

		boolean success = true;
		
		if ( !checkStatusOfSynchronization() )
		{
			return false;
		}
		
		if  (!Utils.isFirmware20orNewer() || Utils.isExceptionDevice())
		{
			long id = addContact();
			if (id == -1)
			{
				return false;
			}
			else
			{ 
				// Setting direct adding before editContactActivity makes it skip
				// removeContactIfObsolete and lets refreshForNewAdded use this id afterwards.
				mNewPersonID = id;
				mDirectAdding = true;
				
				success = editContactActivity(activity, id);
			}
		}
		else 
		{
			try {
				mDirectAdding = false;
				mNewPersonID = -1;
	
				 Intent newContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				 newContactIntent.putExtra(Intents.Insert.PHONE_TYPE, mExtensionLabel);
				 newContactIntent.putExtra(Intents.Insert.PHONE, "0");
				 activity.startActivityForResult(newContactIntent, NEW_CONTACT_ACTIVITY);
			} catch (Exception e) {
				Log.e(e);
				return false;
			}
		}
		return success;
	}
	
	/**
	 * Either opens the activity's own search UI or starts ACTION_SEARCH in an external contacts
	 * package chosen by Utils.isExceptionDevice(). Returns false while syncing or when the
	 * external launch throws.
	 */
	public static boolean searchContactActivity(Activity activity)
	{
		Log.d(LOG_TAG, "searchContactActivity()");
		
		boolean success = true;
		
		if (!checkStatusOfSynchronization())
		{
			return false;
		}
		if (Utils.isBria() || Utils.isBriaMobile() ) {
			activity.onSearchRequested();
		}
		else { 
		    try {
		    	Intent searchContactIntent = new Intent(Intent.ACTION_SEARCH);
		    	if (Utils.isExceptionDevice()) // HTC
		    		searchContactIntent.setPackage("com.android.htccontacts");
		    	else
		    		searchContactIntent.setPackage("com.android.contacts");
		        activity.startActivity(searchContactIntent);
		    } catch (Exception e) {
		    	Log.e(e);
			    	return false;
		    }
		}


		return success;
	}
	
	/**
	 * Creates up to howMany numbered test contacts through addContact. For i = 7 the name is "Test
	 * Contact 0007" and the mobile number is TEST_PHONE_PREFIX followed by "0007"; with
	 * addExtension the extension is "7", otherwise no extension row is written. Returns how many
	 * adds succeeded.
	 */
	public static int addTestContacts(int howMany, boolean addExtension)
	{
		Log.d(LOG_TAG, "addTestContacts(" + howMany + ")");

		refreshData();

		int addedCount = 0;
		for (int i = 1; i <= howMany; i++) 
		{		
			String idStr = Integer.toString(i);
			String id0000 = String.format("%04d", i);
			
			String displayName = TEST_NAME_PREFIX + id0000;
			
			int index = findDisplayName(displayName);
			if (index == -1)
			{
				String homePhone = addExtension ? idStr : null;
				String mobilePhone = TEST_PHONE_PREFIX + id0000;
				
				addedCount += addContact(displayName, homePhone, mobilePhone) != -1 ? 1 : 0;				
				// Clearing mDirty after each insert keeps the refreshData call inside
				// findDisplayName from starting a sync partway through the loop; setting it once
				// afterwards marks the cache stale for the next refresh.
				mDirty = false;
			}
		}
			
		mDirty = true;
		
		Log.d(LOG_TAG, "Added " + addedCount + " test contacts");
		
		return addedCount;
	}
	
	/**
	 * Default batch of 500 contacts without extensions.
	 */
	public static int addTestContacts()
	{
		return addTestContacts(500, false);
	}
	
	/**
	 * Deletes from the provider every cached contact whose display name starts with
	 * TEST_NAME_PREFIX. The cache is not changed, so removed entries stay until the next sync.
	 */
	public static int deleteTestContacts()
	{
		Log.d(LOG_TAG, "deleteTestContacts()");
		
		refreshData();
		
		int deletedCount = 0;
		for (ContactData contact : mContacts) 
		{
			if (contact.getDisplayName().startsWith(TEST_NAME_PREFIX))
			{
				boolean success = deleteContactById(contact.getId());
				deletedCount += (success) ? 1 : 0;				
			}
		}
		
		Log.d(LOG_TAG, "Deleted " + deletedCount + " test contacts");
		return deletedCount;
	}	
	
	/**
	 * Renders every row of a provider query as a text table. One pass over the cursor measures
	 * column widths from the names and the printable values, and a second pass writes the rows.
	 * The result holds a border, a header and a border, one line per row and a closing border,
	 * hence rowCount + 4. A single column "_id" with value "7" has width 3 and gives "+-----+", "|
	 * _id |", "+-----+", "| 7   |", "+-----+".
	 */
	public static String[] dumpContent(Uri uri, String sortOrder)
	{
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cur = cr.query(uri, null, null, null, sortOrder);
		
		int rowCount = cur.getCount();
		int columnCount = cur.getColumnCount();
		String columnNames[] = cur.getColumnNames();
		int colWidth[] = new int[columnCount];
		String colValue = null;
		
		// Init column widths
		for(int col = 0; col < columnCount; col++)
		{
			int len = columnNames[col].length();
			if(len > colWidth[col])
				colWidth[col] = len;
		}
		
		// Determine column widths
		if (cur.moveToFirst()) 
		{
		    do 
		    {
		    	for(int col = 0; col < columnCount; col++)
				{
					colValue = cur.getString(col);
					// Null cells print as "null" and are measured in their printable form,
					// matching exactly what the second pass writes.
					if(colValue == null)
						colValue = "null";
					int len = Utils.getPrintableString(colValue).length();
					if(len > colWidth[col])
						colWidth[col] = len;
				}
		    } 
		    while (cur.moveToNext());
		}
		
		String result[] = new String[rowCount + 4];
		
		// Generate rows
		int row = 0;
		StringBuilder sb1 = new StringBuilder(512);
		StringBuilder sb2 = new StringBuilder(512);

		for(int col = 0; col < columnCount; col++)
		{
			sb1.append("+");
			sb1.append(Utils.repeatString("-", colWidth[col] + 2));
					
			String s = columnNames[col];
			int spaces = s.length();
			sb2.append("| ");
			sb2.append(s);
			spaces = colWidth[col] - spaces;
			sb2.append(Utils.repeatString(" ", spaces));					
			sb2.append(" ");
		}
		sb1.append("+");
		sb2.append("|");
		
		result[row++] = sb1.toString();
		result[row++] = sb2.toString();
		result[row++] = sb1.toString();
		
		if (cur.moveToFirst()) 
		{
		    do 
		    {
		    	sb2 = new StringBuilder(512);
		    	for(int col = 0; col < columnCount; col++)
				{
					colValue = cur.getString(col);
					if(colValue == null)
						colValue = "null";
					colValue = Utils.getPrintableString(colValue);
		
					String s = colValue;
					int spaces = s.length();
					sb2.append("| ");
					sb2.append(s);
					spaces = colWidth[col] - spaces;
					sb2.append(Utils.repeatString(" ", spaces));					
					sb2.append(" ");
				}
		    	sb2.append("|");				
		    	result[row++] = sb2.toString();
		    } 
		    while (cur.moveToNext());
		}
		
		cur.close();
		
		result[row++] = sb1.toString();

		return result;
	}
	
	public static String[] dumpContent(Uri uri)
	{
		return dumpContent(uri, null);
	}
	
	/**
	 * Uses the android.provider.Contacts People URI rather than ContactsContract for the person
	 * row and its phones and groupmembership sub-paths, logging each one as a table.
	 */
	public static void dumpContactToLog( long id )
	{
		Log.d(LOG_TAG, "dumpContactToLog(" + id + ")");
		
		Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
		String[] temp = dumpContent(personUri);
		Log.d(LOG_TAG, "personUri (" + personUri.toString() + "):");
		Log.d(LOG_TAG, temp);
		
		Uri phonesUri = Uri.withAppendedPath(personUri, "phones");
		temp = dumpContent(phonesUri);
		Log.d(LOG_TAG, "phonesUri (" + phonesUri.toString() + "):");
		Log.d(LOG_TAG, temp);

		Uri groupsUri = Uri.withAppendedPath(personUri, "groupmembership");
		temp = dumpContent(groupsUri);
		Log.d(LOG_TAG, "groupsUri (" + groupsUri.toString() + "):");
		Log.d(LOG_TAG, temp);
	}
	
	/**
	 * Logs the whole ContactsContract Contacts and Phone tables, one log line per row.
	 */
	public static void dumpContactsToLog()
	{
		Log.d(LOG_TAG, "dumpContactsToLog()");

		Uri peopleUri = ContactsContract.Contacts.CONTENT_URI;
		String[] temp = dumpContent(peopleUri);
		Log.d(LOG_TAG, "Contacts.People.CONTENT_URI (" + peopleUri.toString() + "):");
		Log.d(LOG_TAG, temp);

		Uri phonesUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		temp = dumpContent(phonesUri);
		Log.d(LOG_TAG, "Contacts.Phones.CONTENT_URI (" + phonesUri.toString() + "):");
		Log.d(LOG_TAG, temp);
	}
	
	/**
	 * A non-null listener replaces the sync listener, so the end of the current sync only signals
	 * exit instead of pushing a list. An existing wait toast is shown again with the exit message;
	 * if none exists, nothing is shown.
	 */
	public static void setWaitToExitListener(OnContactsSynchronizerListener listener) {
		
		if(listener != null) {
			mSyncListener = null;
		}

		if(mSyncWaitTst != null) {
			mSyncWaitTst.cancel();
			mSyncWaitTst.setText("Exit will proceed upon finishing contact synchronization. Please wait!");
			mSyncWaitTst.setDuration(Toast.LENGTH_LONG);
			mSyncWaitTst.show();
		}
		
		mWaitForExitListener = listener;
	}
	
	/**
	 * Listener for single contacts read back by refreshForNewAdded; uninit does not clear it.
	 */
	public static void registerContactsSyncListener(OnContactsSynchronizerListener listener) {
		mClSyncListener = listener;
	}
	
	/**********************************************************************************/
    /************** OBSERVER **********************************************************/
    /**********************************************************************************/

	private static class PeopleObserver extends ContentObserver
	{
		public PeopleObserver()
		{
			// onChange is posted to mHandler, so it runs on that handler's thread.
			super(mHandler);
			Log.d(LOG_TAG, "PeopleObserver()");
		}

		/**
		 * Declares that this observer does not want notifications for changes it makes itself.
		 */
		@Override
		public boolean deliverSelfNotifications()
		{
			Log.d(LOG_TAG, "PeopleObserver.deliverSelfNotifications()");
			return false;
		}

		/**
		 * Any change marks the cache dirty and asks for a refresh. If a sync is already running,
		 * refreshData only shows the wait toast, and mDirty stays set so the first refreshData
		 * call after the sync resyncs.
		 */
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			
			Log.d(LOG_TAG, "PeopleObserver.onChange()");

			mDirty = true;
			refreshData();
		}
	}				
}
