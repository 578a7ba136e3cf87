// Stand-in for the Android system's contacts provider (ContactsContract), which the host, Robolectric,
// lacks; the start registers it for the contacts authority as the system would. It keeps the contacts in
// SQLite with the ContactsContract column names the program uses: one contact per raw contact.
package com.lanvino.common.controller.contact.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class DeviceContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, FILTER = 3, RAW = 4, DATA = 5, GROUPS = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
	}
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// The database lives only in memory, so the contacts vanish with the process, unlike the
		// system provider, which keeps them on disk.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, sort_key_alt TEXT,"
				+ " starred INTEGER DEFAULT 0, photo_id INTEGER, photo_thumb_uri TEXT, lookup TEXT, in_visible_group INTEGER DEFAULT 1)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT,"
				+ " account_name TEXT, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		mDb.execSQL(data.append(")").toString());
		mDb.execSQL("CREATE VIEW data_v AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data"
				+ " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, deleted INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// LOCALIZED collation becomes NOCASE here, which sorts case-insensitively but not by
		// locale as the system provider does.
		if (sortOrder != null)
			sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACT:
			selection = concat(selection, "_id=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { String.valueOf(ContentUris.parseId(uri)) });
		case CONTACTS:
			table = "contacts";
			break;
		case FILTER:
			table = "contacts";
			// The text may match anywhere in the display name, whereas the system provider matches
			// it against the start of parts of the name.
			selection = concat(selection, "display_name LIKE ?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { "%" + uri.getLastPathSegment() + "%" });
			break;
		case RAW:
			table = "raw_contacts";
			break;
		case DATA:
			table = "data_v";
			break;
		case GROUPS:
			table = "groups";
			break;
		default:
			return null;
		}
		Cursor c = mDb.query(table, projection, selection, args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** Signals a change as the system's provider does: to the observers of the authority and of the contacts below it. */
	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
		case RAW:
			id = mDb.insert("raw_contacts", "account_type", values);
			ContentValues contact = new ContentValues();
			contact.put("_id", id);
			contact.put("lookup", "lookup" + id);
			mDb.insert("contacts", null, contact);
			ContentValues link = new ContentValues();
			link.put("contact_id", id);
			mDb.update("raw_contacts", link, "_id=?", new String[] { String.valueOf(id) });
			break;
		case DATA:
			id = mDb.insert("data", null, values);
			long contactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			ContentValues update = new ContentValues();
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				String given = values.getAsString(StructuredName.GIVEN_NAME), family = values.getAsString(StructuredName.FAMILY_NAME);
				String display = values.getAsString(StructuredName.DISPLAY_NAME);
				// The name is built from the given and family names alone; the system provider
				// also uses prefix, middle name and suffix.
				if (display == null)
					display = (given == null ? "" : given) + (given != null && family != null ? " " : "") + (family == null ? "" : family);
				update.put("display_name", display);
				update.put("sort_key", display);
				update.put("sort_key_alt", (family == null ? "" : family) + " " + (given == null ? "" : given));
			} else if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				update.put("photo_id", id);
			}
			if (update.size() > 0)
				mDb.update("contacts", update, "_id=?", new String[] { String.valueOf(contactId) });
			break;
		case GROUPS:
			id = mDb.insert("groups", "title", values);
			break;
		default:
			throw new IllegalArgumentException("insert " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int match = MATCHER.match(uri);
		if (match == DATA) {
			int count = mDb.update("data", values, selection, args);
			changed();
			return count;
		}
		if (match == CONTACT) {
			selection = concat(selection, "_id=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { String.valueOf(ContentUris.parseId(uri)) });
		} else if (match != CONTACTS)
			throw new IllegalArgumentException("update " + uri);
		int count = mDb.update("contacts", values, selection, args);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count;
		switch (MATCHER.match(uri)) {
		case CONTACT:
			String[] id = { String.valueOf(ContentUris.parseId(uri)) };
			count = mDb.delete("contacts", "_id=?", id);
			mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)", id);
			mDb.delete("raw_contacts", "contact_id=?", id);
			break;
		case DATA:
			count = mDb.delete("data", selection, args);
			break;
		default:
			throw new IllegalArgumentException("delete " + uri);
		}
		changed();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every URI, unlike the system provider, which reports contact and
		// data MIME types.
		return null;
	}

	private static String concat(String selection, String more) {
		return selection == null ? more : "(" + selection + ") AND " + more;
	}
}
