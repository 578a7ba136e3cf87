/*
 * Connects the contact screens to the contacts controller. The constructor takes that controller's
 * actions and registers this object as its observer, and onUiCtrlShutDown undoes the registration.
 * Most queries and edits are passed straight to the controller. The contact-list and deletion
 * events it sends are passed on to the UI observers. Name searches and row counts query the
 * Android contacts provider directly. A friend-list controller is created on the first friend
 * lookup and shut down together with this object.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactController;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * UI side of the device contacts: hands the actions to the contacts controller, passes its events
 * on, and keeps the state the contact screens share (the contact handed between screens, the
 * edit mode, the search text).
 */
public class ContactsUICtrl extends SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState>
		implements IContactsUICtrlEvents, IContactsCtrlObserver {

	private final IUIController mUic;
	private final IController mController;
	private final IContactsCtrlEvents mContactsCtrl;
	private ContactFullInfo mContactForScreens;
	private ContactEditScreen.ContactEditScreenType mContactType = ContactEditScreen.ContactEditScreenType.NORMAL;
	private String mSearchString = "";
	/**
	 * Starts from the controller's isLoaded() value. Each list-change event sets it to true, and
	 * screens may reset it through setCursorLoaded.
	 */
	private boolean mCursorLoaded;
	/**
	 * Only stored and returned here; nothing in this class acts on it.
	 */
	private boolean mGoToCallScreenOnBack;
	/** The social-network friend list, made on the first Facebook lookup. */
	private FacebookContactController mFacebookContacts;

	/**
	 * isLoaded is read before the observer is attached. A list change that arrives after the
	 * attach then sets mCursorLoaded to true.
	 */
	public ContactsUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = EContactsUIState.eDefault;
		mUic = uiController;
		mController = controller.getEvents();
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mCursorLoaded = mContactsCtrl.isLoaded();
		mController.getContactsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IContactsUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaching stops list events from reaching a shut-down UI. The friend list is shut down
		// only if a lookup ever created it.
		mController.getContactsCtrl().getObservable().detachObserver(this);
		if (mFacebookContacts != null)
			mFacebookContacts.onRCShuttingDown(null);
	}

	/*-----------CONTACTS CONTROLLER OBSERVER-----------*/

	@Override
	public void onContactListChanged() {
		// The flag is set before observers are told, so an observer that calls isCursorLoaded
		// during the callback already sees true.
		mCursorLoaded = true;
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			@Override
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactListChanged();
			}
		});
	}

	@Override
	public void onContactDeleted() {
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			@Override
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactDeleted();
			}
		});
	}

	/**
	 * Phone-number list updates are not passed on to UI observers.
	 */
	@Override
	public void onPhoneNumberListUpdated() {
	}

	/*-----------ACTIONS-----------*/

	@Override
	public Collection<ContactData> getContacts() {
		return mContactsCtrl.getContacts();
	}

	@Override
	public Collection<ContactData> getFavorites() {
		return mContactsCtrl.getFavorites();
	}

	@Override
	public ContactFullInfo getFullContactData(int id) {
		return mContactsCtrl.getFullContactData(id);
	}

	@Override
	public ContactFullInfo getContactData(int id) {
		// Same call as getFullContactData, so both methods return the same result for an id.
		return mContactsCtrl.getFullContactData(id);
	}

	@Override
	public ContactData getContactByNumber(String number) {
		return mContactsCtrl.getContactByNumber(number);
	}

	@Override
	public ContactDataBase getBaseContactData(String number) {
		return mContactsCtrl.getContactByNumber(number);
	}

	@Override
	public Cursor getCursorBriaContacts(String filter) {
		// Exactly the three columns that getSimpleContactDataFromCursor reads.
		String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_ID };
		String selection = null;
		String[] selectionArgs = null;
		// A null or empty filter leaves the selection null, so every contact is returned.
		if (!TextUtils.isEmpty(filter)) {
			selection = Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?";
			// The filter "an" becomes "%an%" and matches "Ann" and "Dan". It is bound as an
			// argument rather than pasted into the SQL. Any % or _ in the filter still act as LIKE
			// wildcards.
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		// Rows are sorted by display name with the device's localized collation. The query may
		// return null, and the caller owns the cursor and must close it.
		return mUic.getContext().getContentResolver().query(Contacts.CONTENT_URI, projection, selection, selectionArgs,
				Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
	}

	@Override
	public ContactData getSimpleContactDataFromCursor(Cursor cursor, ContactData contactData) {
		// Passing an existing object lets a list adapter reuse it row after row instead of
		// allocating a new one.
		ContactData data = contactData != null ? contactData : new ContactData();
		// The cursor must sit on a row and carry these columns; otherwise getColumnIndexOrThrow
		// throws.
		data.setId(cursor.getInt(cursor.getColumnIndexOrThrow(Contacts._ID)));
		data.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME_PRIMARY)));
		// The projection has no name-part columns. Clearing them stops a reused object from
		// keeping the previous row's first and last names.
		data.setFirstName(null);
		data.setLastName(null);
		// A photo id of 0 is treated as no photo.
		data.setHasPhoto(cursor.getLong(cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID)) != 0);
		return data;
	}

	@Override
	public ContactDataBase getBaseContactDataFromCursor(Cursor cursor) {
		return getSimpleContactDataFromCursor(cursor, null);
	}

	@Override
	public int getContactIdByNumber(String number) {
		return mContactsCtrl.getContactID(number);
	}

	@Override
	public FacebookContactDataObject getFacebookDataByContactId(int contactId) {
		// The friend controller is created lazily and kept for all later lookups.
		if (mFacebookContacts == null) {
			mFacebookContacts = new FacebookContactController(mController);
			// The friends load on a login change; a session already open loads them now.
			if (FacebookController.getInstance().getEvents().isLoggedIn())
				mFacebookContacts.onFacebookLoginStateChanged();
		}
		ContactFullInfo contact = mContactsCtrl.getFullContactData(contactId);
		// An unknown contact id gives null before the friend map is read.
		if (contact == null)
			return null;
		Map<String, FacebookContactDataObject> friends = mFacebookContacts.getAllFbFriends();
		// Tries the "First Last" key first, for example "Ann Lee", then the display name.
		FacebookContactDataObject friend = friends.get(contact.getFirstName() + " " + contact.getLastName());
		return friend != null ? friend : friends.get(contact.getDisplayName());
	}

	@Override
	public ContactData getContactByNumberAndName(String number, String name) {
		// TextUtils.equals also accepts two nulls as equal, so a contact with no display name
		// matches a null name.
		ContactData contact = mContactsCtrl.getContactByNumber(number);
		// A copy, so marks set on it stay out of the contact list.
		return contact != null && TextUtils.equals(contact.getDisplayName(), name) ? new ContactFullInfo(contact) : null;
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String number) {
		// Never null. When nothing matches, the list is empty.
		ArrayList<ContactIDPhoneNumberPair> result = new ArrayList<ContactIDPhoneNumberPair>();
		HashMap<String, ArrayList<Integer>> index = mContactsCtrl.getPhoneNumbersTrie();
		// The key is the number after ContactsController.normalize. A missing index or key leaves
		// ids null.
		ArrayList<Integer> ids = index == null ? null : index.get(ContactsController.normalize(number));
		if (ids != null) {
			// Each pair carries the number as the caller passed it, not the normalized key.
			for (Integer id : ids)
				result.add(new ContactIDPhoneNumberPair(id, number));
		}
		return result;
	}

	@Override
	public int searchContactList(String filter) {
		// Runs the same query as getCursorBriaContacts. A null cursor counts as 0.
		Cursor cursor = getCursorBriaContacts(filter);
		if (cursor == null)
			return 0;
		// The cursor is closed in finally, so it is released even if getCount throws.
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getDisplayName(int id) {
		return mContactsCtrl.getDisplayName(id);
	}

	/** How many contacts hold this number. */
	@Override
	public int getNumberOfContactsByPhoneNumber(String number) {
		Map<String, ArrayList<Integer>> index = mContactsCtrl.getPhoneNumbersTrie();
		ArrayList<Integer> ids = index == null ? null : index.get(ContactsController.normalize(number));
		// The index entry's size is used when it exists. Otherwise this falls back to a single id
		// lookup, giving 1 when getContactID finds a contact and 0 when not. So a number missing
		// from the index but known to getContactID counts as 1.
		return ids != null ? ids.size() : (isNumberExistingInContacts(number) ? 1 : 0);
	}

	@Override
	public boolean isNumberExistingInContacts(String number) {
		// A null or empty number is false without a lookup. -1 from getContactID means no contact.
		return !TextUtils.isEmpty(number) && mContactsCtrl.getContactID(number) != -1;
	}

	@Override
	public boolean getForceIntercept() {
		return ContactsHelper.getForceIntercept();
	}

	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
		return mContactsCtrl.getDefaultPhoneNumberForContact(contact);
	}

	@Override
	public Presence getPresence(int contactId) {
		// Presence goes contact id, then extension and domain, then buddy; a null at any step
		// gives null.
		String address = mContactsCtrl.getExtensionAndDomainForUser(contactId);
		if (address == null)
			return null;
		Buddy buddy = mController.getBuddyCtrl().getEvents().getBuddy(address, null);
		return buddy == null ? null : buddy.getPresence();
	}

	@Override
	public boolean saveContactChanges(ContactFullInfo oldContact, ContactFullInfo newContact) {
		return mContactsCtrl.saveContactChanges(oldContact, newContact);
	}

	@Override
	public boolean saveFavorite(ContactFullInfo contact) {
		return mContactsCtrl.saveFavorite(contact);
	}

	@Override
	public boolean deleteContact(int id) {
		return mContactsCtrl.deleteContact(id);
	}

	@Override
	public ArrayList<String> getGroupsForDisplay() {
		return mContactsCtrl.getGroupsForDisplay();
	}

	@Override
	public void resortList() {
		mContactsCtrl.resortList();
	}

	@Override
	public void updateContactsInBackground() {
		mContactsCtrl.reloadContacts();
	}

	@Override
	public boolean isUpdateInProgress() {
		return mContactsCtrl.isLoading();
	}

	@Override
	public boolean areAllContactSentToUi() {
		// True only once a load has finished and no reload is running.
		return mContactsCtrl.isLoaded() && !mContactsCtrl.isLoading();
	}

	@Override
	public boolean isCursorLoaded() {
		return mCursorLoaded;
	}

	@Override
	public void setCursorLoaded(boolean loaded) {
		mCursorLoaded = loaded;
	}

	@Override
	public String getSearchString() {
		return mSearchString;
	}

	@Override
	public void setSearchString(String searchString) {
		// Null is stored as "", so getSearchString never returns null.
		mSearchString = searchString == null ? "" : searchString;
	}

	@Override
	public ContactFullInfo getContactForScreens() {
		return mContactForScreens;
	}

	@Override
	public void setContactForScreens(ContactFullInfo contact) {
		mContactForScreens = contact;
	}

	@Override
	public ContactEditScreen.ContactEditScreenType getContactType() {
		return mContactType;
	}

	@Override
	public void setContactType(ContactEditScreen.ContactEditScreenType type) {
		mContactType = type;
	}

	@Override
	public boolean isGoToCallScreenOnBack() {
		return mGoToCallScreenOnBack;
	}

	@Override
	public void setGoToCallScreenOnBack(boolean goToCallScreen) {
		mGoToCallScreenOnBack = goToCallScreen;
	}

	@Override
	public boolean isContactRcsCapable(int contactId) {
		return isContactRcsCapable(contactId, null);
	}

	@Override
	public boolean isContactRcsCapable(int contactId, String accountNickname) {
		return mController.getRcsCapabilityCtrl().getEvents().isContactRcsCapable(contactId, accountNickname);
	}

	@Override
	public boolean checkRcsCapability(String number, ERcsCapability capability) {
		// A null account is passed, so any account is checked.
		return mController.getRcsCapabilityCtrl().getEvents().checkRcsCapability(number, null, capability);
	}

	@Override
	public boolean checkRcsCapability(String number, String account, ERcsCapability capability) {
		return mController.getRcsCapabilityCtrl().getEvents().checkRcsCapability(number, account, capability);
	}
}
