/*
 * onReadyCtrl starts the first load. reloadContacts reads every contact on a background thread,
 * then swaps mContacts and the number index mPhoneIndex on the main thread and notifies observers.
 * Lookups by id use that cache and fall back to a synchronous provider query on the caller's
 * thread. Lookups by number go through the normalized index and then ContactsDB. Writes are sent
 * as ContentProviderOperation batches or single updates; each successful save or delete ends with
 * another reload. The device's order settings decide the sort clause, which only takes effect on
 * the next reload.
 */
package com.lanvino.common.controller.contact.local;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device contacts, read from and written to Android's contacts provider. The list is kept in
 * memory with an index of the numbers; the IM/presence extension of a contact lives in ContactsDB
 * and a softphone is an IM row with the custom protocol SOFTPHONE_PROTOCOL.
 */
public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements IContactsCtrlEvents {

	private static final String LOG_TAG = "ContactsController";
	/**
	 * addData takes only IM rows with PROTOCOL_CUSTOM and this label as softphones, and
	 * saveContactChanges deletes and rewrites exactly those rows.
	 */
	public static final String SOFTPHONE_PROTOCOL = "softphone";
	/**
	 * readContacts builds a selection with exactly six placeholders for these types, so adding a
	 * type here needs another "?" there.
	 */
	private static final String[] MIMETYPES = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
			Email.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE };

	private IController mController;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Contact id to contact, in the query's sort order, which LinkedHashMap keeps. The map is
	 * replaced whole on reload and delete; saveFavorite changes an entry in place.
	 */
	private volatile Map<Integer, ContactFullInfo> mContacts = new LinkedHashMap<Integer, ContactFullInfo>();
	/**
	 * Normalized number to contact ids. It stays null until the first successful load, so until
	 * then getContactID goes straight to ContactsDB and getPhoneNumbersTrie returns null.
	 */
	private volatile HashMap<String, ArrayList<Integer>> mPhoneIndex;
	private volatile boolean mLoading;
	private volatile boolean mLoaded;
	/**
	 * Set when a reload is asked for during a load. Any number of such requests lead to one more
	 * reload after the current one.
	 */
	private volatile boolean mReloadPending;
	/**
	 * Only stored and returned here, for one screen to pass a contact to another.
	 */
	private ContactFullInfo mAboutToViewContact;
	/**
	 * Returned by reference, so any change a caller makes is what later callers get.
	 */
	private final ArrayList<String> mGroupsForDisplay = new ArrayList<String>();

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mContext = context;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
		// The first load needs the context stored in onStartCtrl.
		reloadContacts();
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public IContactsCtrlEvents getEvents() {
		return this;
	}

	/*-----------READING-----------*/

	@Override
	public synchronized void reloadContacts() {
		// The synchronized method makes checking and setting mLoading one step; for example, three
		// calls during a load only set the flag and cause a single extra reload.
		if (mLoading) {
			mReloadPending = true;
			return;
		}
		mLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<Integer, ContactFullInfo> contacts = null;
				try {
					contacts = readContacts(null);
				} catch (Exception e) {
					// Without READ_CONTACTS the provider throws; the list stays as it was.
					Log.e(LOG_TAG, "reloadContacts failed: " + e);
				}
				final Map<Integer, ContactFullInfo> result = contacts;
				// mLoading is cleared on the main thread along with the swap, so a new reload
				// cannot start before this result is applied.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// On failure the old list, index and mLoaded stay as they were, but
						// observers still get both callbacks below.
						if (result != null) {
							mContacts = result;
							mPhoneIndex = buildIndex(result);
							mLoaded = true;
						}
						mLoading = false;
						fireOnContactListChanged();
						fire(new INotificationAction<IContactsCtrlObserver>() {
							@Override
							public void execute(IContactsCtrlObserver observer) {
								observer.onPhoneNumberListUpdated();
							}
						});
						// A pending reload starts only after this load's result is in place.
						if (mReloadPending) {
							mReloadPending = false;
							reloadContacts();
						}
					}
				});
			}
		}, "reloadContacts").start();
	}

	/** Reads one contact (id not null) or all of them, in the list's sort order. */
	private Map<Integer, ContactFullInfo> readContacts(Integer id) {
		// Reads in three passes: base rows from the Contacts table in sort order, detail rows from
		// the Data table, then each contact's extension row from ContactsDB.
		ContentResolver cr = mContext.getContentResolver();
		Map<Integer, ContactFullInfo> result = new LinkedHashMap<Integer, ContactFullInfo>();
		String[] idArg = id == null ? null : new String[] { String.valueOf(id) };
		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_ID,
				Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED, Contacts.LOOKUP_KEY },
				id == null ? null : Contacts._ID + "=?", idArg, getSortOrderQuery());
		// A null cursor gives an empty map, so getFullContactData then returns null.
		if (c == null)
			return result;
		try {
			while (c.moveToNext()) {
				ContactFullInfo info = new ContactFullInfo();
				info.setId(c.getInt(0));
				info.setDisplayName(c.getString(1));
				// A contact counts as having a photo only when PHOTO_ID is present and positive.
				info.setHasPhoto(!c.isNull(2) && c.getLong(2) > 0);
				if (c.getString(3) != null)
					info.setPhotoURI(Uri.parse(c.getString(3)));
				info.setFavourite(c.getInt(4) != 0);
				info.setRawKey(c.getString(5));
				result.put(info.getId(), info);
			}
		} finally {
			c.close();
		}

		// The argument list holds the six mime types first and then the optional contact id, in
		// the same order as the placeholders.
		StringBuilder sel = new StringBuilder(Data.MIMETYPE + " IN (?,?,?,?,?,?)");
		ArrayList<String> args = new ArrayList<String>();
		for (String m : MIMETYPES)
			args.add(m);
		if (id != null) {
			sel.append(" AND ").append(Data.CONTACT_ID).append("=?");
			args.add(String.valueOf(id));
		}
		Cursor d = cr.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.MIMETYPE, Data._ID, Data.DATA1, Data.DATA2,
				Data.DATA3, Data.DATA5, Data.DATA6 }, sel.toString(), args.toArray(new String[args.size()]),
				Data.IS_SUPER_PRIMARY + " DESC, " + Data._ID);
		if (d != null) {
			try {
				while (d.moveToNext())
					addData(result.get(d.getInt(0)), d);
			} finally {
				d.close();
			}
		}

		for (ContactFullInfo info : result.values()) {
			// Index 0 is the extension, 1 the domain and 2 the account; contacts without a row
			// keep none.
			String[] ext = ContactsDB.get().getExtensionRow(info.getId());
			if (ext != null) {
				info.setExtension(ext[0]);
				info.setDomain(ext[1]);
				info.setAccount(ext[2]);
			}
		}
		return result;
	}

	private void addData(ContactFullInfo info, Cursor d) {
		if (info == null)
			return;
		// The column indices follow readContacts' projection: 0 contact id, 1 mimetype, 2 row id,
		// 3 DATA1, 4 DATA2, 5 DATA3, 6 DATA5, 7 DATA6. By ContactsContract these hold the given
		// and family name, the phone type and label, and the IM protocol and custom protocol.
		String mime = d.getString(1);
		String data1 = d.getString(3);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			info.setFirstName(d.getString(4));
			info.setLastName(d.getString(5));
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
			// A phone row without a type becomes TYPE_OTHER.
			PhoneNumber pn = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, d.isNull(4) ? Phone.TYPE_OTHER : d.getInt(4),
					data1, false, d.getString(5), null);
			// The data row id is kept on the number.
			pn.setDataId(d.getLong(2));
			info.addPhone(pn);
		} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
			if (info.getEmail() == null)
				info.setEmail(data1);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
			if (info.getCompany() == null)
				info.setCompany(data1);
		} else if (SipAddress.CONTENT_ITEM_TYPE.equals(mime)) {
			if (info.getSipAddress() == null)
				info.setSipAddress(data1);
		} else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
			// IM rows with any other protocol are left out.
			if (!d.isNull(6) && d.getInt(6) == Im.PROTOCOL_CUSTOM && SOFTPHONE_PROTOCOL.equals(d.getString(7))) {
				PhoneNumber pn = new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE,
						data1, true, null, null);
				pn.setDataId(d.getLong(2));
				info.addPhone(pn);
			}
		}
	}

	/** The number as it is indexed: lower case, without "sip:" and without visual separators. */
	public static String normalize(String number) {
		// Null becomes "". For example, "sip:+1 (555) 123-4567" becomes "+15551234567", since
		// whitespace, '-', '(', ')' and '.' are removed.
		if (number == null)
			return "";
		String n = number.trim().toLowerCase();
		if (n.startsWith("sip:"))
			n = n.substring(4);
		return n.replaceAll("[\\s\\-().]", "");
	}

	private static HashMap<String, ArrayList<Integer>> buildIndex(Map<Integer, ContactFullInfo> contacts) {
		HashMap<String, ArrayList<Integer>> index = new HashMap<String, ArrayList<Integer>>();
		for (ContactFullInfo info : contacts.values()) {
			ArrayList<String> numbers = new ArrayList<String>();
			for (PhoneNumber pn : info.getPhones())
				numbers.add(pn.getNumber());
			// SIP addresses and extension-with-domain values are indexed next to the phone
			// numbers, so getContactID finds a contact by any of them.
			numbers.add(info.getSipAddress());
			numbers.add(info.getExtensionWithDomain());
			for (String number : numbers) {
				if (TextUtils.isEmpty(number))
					continue;
				String key = normalize(number);
				ArrayList<Integer> ids = index.get(key);
				if (ids == null)
					index.put(key, ids = new ArrayList<Integer>());
				// The same number listed twice on one contact adds its id once; a number shared by
				// several contacts maps to all of them in list order.
				if (!ids.contains(info.getId()))
					ids.add(info.getId());
			}
		}
		return index;
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	@Override
	public boolean isLoaded() {
		return mLoaded;
	}

	@Override
	public Collection<ContactData> getContacts() {
		// A new list, so callers cannot change the cache through it; the contact objects
		// themselves are shared.
		return new ArrayList<ContactData>(mContacts.values());
	}

	@Override
	public Collection<ContactData> getFavorites() {
		ArrayList<ContactData> result = new ArrayList<ContactData>();
		for (ContactFullInfo info : mContacts.values()) {
			if (info.getFavourite())
				result.add(info);
		}
		return result;
	}

	@Override
	public ContactData getContactById(int id) {
		ContactFullInfo info = mContacts.get(id);
		// Falls back to a provider query on the caller's thread for ids not cached, for example
		// before the first load.
		return info != null ? info : getFullContactData(id);
	}

	@Override
	public ContactFullInfo getFullContactData(int id) {
		// Non-positive ids return null without a query; other ids are always read from the
		// provider, not the cache.
		if (id <= 0)
			return null;
		try {
			return readContacts(id).get(id);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getFullContactData(" + id + ") failed: " + e);
			return null;
		}
	}

	@Override
	public int getContactID(String number) {
		if (TextUtils.isEmpty(number))
			return -1;
		// The index is read once, so a swap during the lookup cannot mix two versions.
		HashMap<String, ArrayList<Integer>> index = mPhoneIndex;
		if (index != null) {
			ArrayList<Integer> ids = index.get(normalize(number));
			if (ids != null && !ids.isEmpty())
				return ids.get(0);
		}
		// Used when the index has no entry or isn't built yet; empty input has already returned
		// -1.
		return ContactsDB.get().getContactIdForExtension(number);
	}

	@Override
	public ContactData getContactByNumber(String number) {
		int id = getContactID(number);
		return id == -1 ? null : getContactById(id);
	}

	@Override
	public String getDisplayName(int id) {
		ContactData data = getContactById(id);
		return data == null ? null : data.getDisplayName();
	}

	@Override
	public String getExtensionAndDomainForUser(int id) {
		return ContactsDB.get().getExtensionWithDomainForUser(id);
	}

	/** The contact's primary number, else its first one; null when it has none. */
	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
		if (contact == null)
			return null;
		// Gives the first ePhoneNumber with a non-empty number. Since readContacts puts
		// super-primary rows first, that is the primary one when it is set; softphones are never
		// picked.
		for (PhoneNumber pn : contact.getPhones()) {
			if (pn.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && !TextUtils.isEmpty(pn.getNumber()))
				return pn;
		}
		return null;
	}

	@Override
	public HashMap<String, ArrayList<Integer>> getPhoneNumbersTrie() {
		// Returns the live index, whereas requestAllPhonesRcsCapabilities passes a copy.
		return mPhoneIndex;
	}

	@Override
	public ArrayList<String> getContactGroups() {
		ArrayList<String> groups = new ArrayList<String>();
		Cursor c = null;
		try {
			// Titles of groups not marked deleted, sorted by title. Empty and repeated titles are
			// dropped; on an error the list stays as far as it got.
			c = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups.TITLE },
					ContactsContract.Groups.DELETED + "=?", new String[] { "0" }, ContactsContract.Groups.TITLE);
			while (c != null && c.moveToNext()) {
				if (!TextUtils.isEmpty(c.getString(0)) && !groups.contains(c.getString(0)))
					groups.add(c.getString(0));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getContactGroups failed: " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return groups;
	}

	@Override
	public ArrayList<String> getGroupsForDisplay() {
		return mGroupsForDisplay;
	}

	@Override
	public void requestAllPhonesRcsCapabilities() {
		HashMap<String, ArrayList<Integer>> index = mPhoneIndex;
		if (index != null)
			mController.getRcsCapabilityCtrl().getEvents().synchronizeAllContacts(new HashMap<String, ArrayList<Integer>>(index));
	}

	/*-----------WRITING-----------*/

	@Override
	public boolean saveContactChanges(ContactFullInfo oldContact, ContactFullInfo newContact) {
		ContentResolver cr = mContext.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int contactId = newContact.getId();
		// The contact's first raw contact by _ID, or -1 for a new contact (id ≤ 0) or one without
		// a raw contact, which takes the insert path.
		long rawId = contactId > 0 ? getRawContactId(contactId) : -1;
		int back = -1;
		// The stored values, used by putValue to find the rows that hold the old company, email
		// and SIP address; null on insert.
		ContactFullInfo current = rawId == -1 ? null : getFullContactData(contactId);
		if (rawId == -1) {
			// A raw contact with no account. back = 0 makes every later insert refer to this
			// operation's result through a back reference.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
			back = 0;
		} else {
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(rawId));
			// Name and phone rows, photo rows only when the photo changed, and softphone IM rows
			// of this raw contact are deleted and written again from newContact. Company, email
			// and SIP address are changed in place by putValue instead.
			StringBuilder sel = new StringBuilder(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?");
			args.add(StructuredName.CONTENT_ITEM_TYPE);
			args.add(Phone.CONTENT_ITEM_TYPE);
			if (newContact.isPhotoChanged()) {
				sel.append(",?");
				args.add(Photo.CONTENT_ITEM_TYPE);
			}
			sel.append(")");
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(sel.toString(), args.toArray(new String[args.size()])).build());
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
					+ "=? AND " + Im.PROTOCOL + "=? AND " + Im.CUSTOM_PROTOCOL + "=?", new String[] { String.valueOf(rawId),
					Im.CONTENT_ITEM_TYPE, String.valueOf(Im.PROTOCOL_CUSTOM), SOFTPHONE_PROTOCOL }).build());
		}

		ContentValues name = new ContentValues();
		name.put(StructuredName.GIVEN_NAME, newContact.getFirstName());
		name.put(StructuredName.FAMILY_NAME, newContact.getLastName());
		name.put(StructuredName.DISPLAY_NAME, newContact.getDisplayName());
		addRow(ops, rawId, back, StructuredName.CONTENT_ITEM_TYPE, name);
		// The company row is kept with its value cleared, while an emptied email or SIP address
		// deletes its row.
		putValue(ops, rawId, back, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, current == null ? null : current.getCompany(),
				newContact.getCompany(), true);
		putValue(ops, rawId, back, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, current == null ? null : current.getEmail(),
				newContact.getEmail(), false);
		putValue(ops, rawId, back, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, current == null ? null : current.getSipAddress(),
				newContact.getSipAddress(), false);
		// Empty numbers are skipped. SOFTPHONE_SUBTYPE becomes an IM row, other ePhoneNumber
		// entries become phone rows with their type, and a label is stored only for TYPE_CUSTOM;
		// other main types are not written.
		for (PhoneNumber pn : newContact.getPhones()) {
			if (TextUtils.isEmpty(pn.getNumber()))
				continue;
			if (pn.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE) {
				ContentValues v = values(Im.DATA, pn.getNumber());
				v.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
				v.put(Im.CUSTOM_PROTOCOL, SOFTPHONE_PROTOCOL);
				addRow(ops, rawId, back, Im.CONTENT_ITEM_TYPE, v);
			} else if (pn.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
				ContentValues v = values(Phone.NUMBER, pn.getNumber());
				v.put(Phone.TYPE, pn.getSubType());
				if (pn.getSubType() == Phone.TYPE_CUSTOM)
					v.put(Phone.LABEL, pn.getSubtypeLabel());
				addRow(ops, rawId, back, Phone.CONTENT_ITEM_TYPE, v);
			}
		}
		if (newContact.isPhotoChanged() && newContact.getCachedPhoto() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The cached bitmap is stored as JPEG at quality 90.
			newContact.getCachedPhoto().compress(Bitmap.CompressFormat.JPEG, 90, out);
			ContentValues v = new ContentValues();
			v.put(Photo.PHOTO, out.toByteArray());
			addRow(ops, rawId, back, Photo.CONTENT_ITEM_TYPE, v);
		}

		try {
			android.content.ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			if (rawId == -1) {
				// results[0] belongs to the raw contact insert. Its id is mapped to the contact
				// id, which is set on newContact.
				rawId = ContentUris.parseId(results[0].uri);
				contactId = getContactIdOfRaw(rawId);
				newContact.setId(contactId);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveContactChanges failed: " + e);
			return false;
		}
		// Also false if the new contact's id could not be resolved, even though the rows were
		// written.
		if (contactId <= 0)
			return false;
		// The extension data goes to ContactsDB, keyed by the contact id, only after the provider
		// write succeeded.
		ContactsDB.get().setExtension(contactId, newContact.getExtension(), newContact.getDomain(), newContact.getAccountId());
		// The star is a separate update outside the batch, run for a new contact or when the
		// favourite flag changed.
		if (oldContact == null || oldContact.getFavourite() != newContact.getFavourite())
			saveFavorite(newContact);
		// Returns true before this reload finishes; the cache catches up when it does.
		reloadContacts();
		return true;
	}

	private static ContentValues values(String key, String value) {
		ContentValues v = new ContentValues();
		v.put(key, value);
		return v;
	}

	/** Inserts the value, or changes the existing row that holds the old one; a kept row loses only this value. */
	private static void putValue(ArrayList<ContentProviderOperation> ops, long rawId, int back, String mimeType, String key,
			String oldValue, String newValue, boolean keepRow) {
		// For example, old "" and new "a@x" insert a row; equal values do nothing; old "a@x" and
		// new "" delete the email row, or for the company clear it to null; anything else updates
		// the row that holds the old value.
		if (TextUtils.isEmpty(oldValue)) {
			if (!TextUtils.isEmpty(newValue))
				addRow(ops, rawId, back, mimeType, values(key, newValue));
			return;
		}
		if (oldValue.equals(newValue))
			return;
		// The row is found by its old value, so if it no longer holds that value nothing is
		// changed.
		String sel = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + key + "=?";
		String[] args = new String[] { String.valueOf(rawId), mimeType, oldValue };
		if (TextUtils.isEmpty(newValue) && !keepRow)
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(sel, args).build());
		else
			ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI).withSelection(sel, args)
					.withValue(key, TextUtils.isEmpty(newValue) ? null : newValue).build());
	}

	private static void addRow(ArrayList<ContentProviderOperation> ops, long rawId, int back, String mimeType, ContentValues v) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mimeType).withValues(v);
		// back ≥ 0 takes the raw contact id from that earlier operation's result in the same
		// batch; otherwise the known rawId is used.
		if (back >= 0)
			b.withValueBackReference(Data.RAW_CONTACT_ID, back);
		else
			b.withValue(Data.RAW_CONTACT_ID, rawId);
		ops.add(b.build());
	}

	private long getRawContactId(int contactId) {
		// The lowest raw contact id of the contact, or -1 if it has none.
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, RawContacts._ID);
		try {
			return c != null && c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	private int getContactIdOfRaw(long rawId) {
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
				RawContacts._ID + "=?", new String[] { String.valueOf(rawId) }, null);
		try {
			return c != null && c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public boolean saveFavorite(ContactFullInfo contact) {
		if (contact == null || contact.getId() <= 0)
			return false;
		ContentValues v = new ContentValues();
		v.put(Contacts.STARRED, contact.getFavourite() ? 1 : 0);
		try {
			// True only when a row was changed.
			boolean done = mContext.getContentResolver().update(Contacts.CONTENT_URI, v, Contacts._ID + "=?",
					new String[] { String.valueOf(contact.getId()) }) > 0;
			// The cached entry is changed in place, so no reload is needed; observers hear of it
			// only on success.
			ContactFullInfo cached = mContacts.get(contact.getId());
			if (done && cached != null)
				cached.setFavourite(contact.getFavourite());
			if (done)
				fireOnContactListChanged();
			return done;
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveFavorite failed: " + e);
			return false;
		}
	}

	@Override
	public boolean deleteContact(int id) {
		if (id <= 0)
			return false;
		int count;
		try {
			// By ContactsContract, deleting the contact URI deletes its raw contacts too.
			count = mContext.getContentResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "deleteContact failed: " + e);
			return false;
		}
		if (count <= 0)
			return false;
		// The extension row stays until the contact's buddy is removed, which reads it first.
		Map<Integer, ContactFullInfo> contacts = new LinkedHashMap<Integer, ContactFullInfo>(mContacts);
		contacts.remove(id);
		mContacts = contacts;
		mPhoneIndex = buildIndex(contacts);
		fire(new INotificationAction<IContactsCtrlObserver>() {
			@Override
			public void execute(IContactsCtrlObserver observer) {
				observer.onContactDeleted();
			}
		});
		reloadContacts();
		return true;
	}

	/*-----------ORDER-----------*/

	/**
	 * Copies the device's contact display and sort order into the settings, then resorts the
	 * list if forced or if either value changed. If the system values can't be read, the stored
	 * settings stay and the order buttons are enabled.
	 */
	@Override
	public void initDeviceContactOrder(boolean forceReorder) {
		boolean orderChanged = false;
		try {
			// Settings.System.getInt without a default throws SettingNotFoundException when the
			// key is missing, which takes the catch path.
			int displayOrder = Settings.System.getInt(mContext.getContentResolver(), "android.contacts.DISPLAY_ORDER");
			int sortOrder = Settings.System.getInt(mContext.getContentResolver(), "android.contacts.SORT_ORDER");
			orderChanged = displayOrder != mSettingsCtrl.getInt(ESetting.ContactDisplayOrder)
					|| sortOrder != mSettingsCtrl.getInt(ESetting.ContactSortOrder);
			mSettingsCtrl.set(ESetting.ContactDisplayOrder, displayOrder);
			mSettingsCtrl.set(ESetting.ContactSortOrder, sortOrder);
		} catch (Exception e) {
			Log.d(LOG_TAG, "Failed to get contact order setting - " + e);
			mSettingsCtrl.set(ESetting.EnableContactOrderButtons, Boolean.valueOf(true));
		}
		// Applied in both paths, with the device values when they were read and the stored
		// settings otherwise.
		Utils.initContactOrder(mSettingsCtrl.getInt(ESetting.ContactDisplayOrder), mSettingsCtrl.getInt(ESetting.ContactSortOrder));
		if (forceReorder || orderChanged)
			resortList();
	}

	/** Reads the contacts again, so they come in the current sort order. */
	@Override
	public void resortList() {
		reloadContacts();
	}

	/** Sort order 2 sorts by family name, any other by given name. */
	@Override
	public String getSortOrderQuery() {
		// readContacts uses this clause, so a changed order reaches the list only through the
		// reload in resortList.
		return (Utils.getContactSortOrder() == 2 ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY) + " COLLATE LOCALIZED ASC";
	}

	/** Before Android 4.0 the thumbnail URIs can't be opened as asset file descriptors. */
	@Override
	public boolean isBuggyOs() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@Override
	public ContactFullInfo getAboutToViewContact() {
		return mAboutToViewContact;
	}

	@Override
	public void setAboutToViewContact(ContactFullInfo contact) {
		mAboutToViewContact = contact;
	}

	private void fireOnContactListChanged() {
		fire(new INotificationAction<IContactsCtrlObserver>() {
			@Override
			public void execute(IContactsCtrlObserver observer) {
				observer.onContactListChanged();
			}
		});
	}

	private void fire(final INotificationAction<IContactsCtrlObserver> action) {
		// Observers are always called on the main thread: directly when already there, otherwise
		// posted, as for saveFavorite or deleteContact called from another thread.
		if (Threading.isOnMainThread()) {
			notifyObserver(action);
		} else {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					notifyObserver(action);
				}
			});
		}
	}
}
