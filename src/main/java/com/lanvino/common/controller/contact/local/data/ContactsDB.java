/*
 * Keeps one row per device contact id, holding an extension, an optional domain and an account, in
 * a private SQLite database. It answers lookups both ways: from a contact id to its
 * "extension@domain" or account, and from an address back to a contact id. The shared instance
 * from get() opens the writable database once through the nested helper, which creates the table
 * on first use. Every query closes its cursor before returning. Writing an empty extension deletes
 * the row, so the only rows written hold a non-empty extension.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own table beside the device contacts: the IM/presence extension of a contact, with
 * its domain and the account it belongs to.
 */
public class ContactsDB {

	static final String DATABASE_NAME = "contacts_ext.db";
	static final String TABLE = "contact_extension";
	/**
	 * contact_id is the integer primary key, so a contact has at most one row; the replace
	 * conflict in setExtension relies on this.
	 */
	static final String KEY_CONTACT_ID = "contact_id";
	static final String KEY_EXTENSION = "extension";
	static final String KEY_DOMAIN = "domain";
	static final String KEY_ACCOUNT = "account";

	/**
	 * Created lazily by get() from the application context; the class lock makes concurrent first
	 * calls produce a single instance.
	 */
	private static ContactsDB sInstance;
	private final SQLiteDatabase mDb;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Schema version 1; a higher number passed here would route an existing database
			// through onUpgrade.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE + " (" + KEY_CONTACT_ID + " integer primary key, "
					+ KEY_EXTENSION + " text not null, " + KEY_DOMAIN + " text, " + KEY_ACCOUNT + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public ContactsDB(Context context) {
		// getWritableDatabase creates the file and runs onCreate when the database does not exist
		// yet.
		mDb = new Helper(context).getWritableDatabase();
	}

	public static synchronized ContactsDB get() {
		if (sInstance == null)
			sInstance = new ContactsDB(Utils.getContext());
		return sInstance;
	}

	public void setExtension(int contactId, String extension, String domain, String account) {
		// A null or empty extension removes the contact's row instead of storing one, in keeping
		// with the not-null extension column.
		if (TextUtils.isEmpty(extension)) {
			deleteExtension(contactId);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(KEY_CONTACT_ID, contactId);
		values.put(KEY_EXTENSION, extension);
		values.put(KEY_DOMAIN, domain);
		values.put(KEY_ACCOUNT, account);
		// CONFLICT_REPLACE turns this into an upsert on the contact id: an existing row is
		// replaced whole, so a null domain or account overwrites the old value.
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteExtension(int contactId) {
		mDb.delete(TABLE, KEY_CONTACT_ID + "=?", new String[] { String.valueOf(contactId) });
	}

	/** {extension, domain, account} of the contact, or null. */
	public String[] getExtensionRow(int contactId) {
		Cursor c = mDb.query(TABLE, new String[] { KEY_EXTENSION, KEY_DOMAIN, KEY_ACCOUNT },
				KEY_CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null, null, null);
		try {
			// Null when the contact has no row; the domain and account entries may be null as
			// stored.
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		} finally {
			c.close();
		}
	}

	public String getExtensionWithDomainForUser(int contactId) {
		String[] row = getExtensionRow(contactId);
		if (row == null)
			return null;
		// For example, row {"201", "corp", ...} gives "201@corp", while a null or empty domain
		// gives just "201".
		return TextUtils.isEmpty(row[1]) ? row[0] : row[0] + "@" + row[1];
	}

	public String getAccountForUser(int contactId) {
		String[] row = getExtensionRow(contactId);
		return row == null ? null : row[2];
	}

	/** The "extension@domain" of every contact stored for this account and domain. */
	public List<String> getExtensions(String account, String domain) {
		List<String> result = new ArrayList<String>();
		// Both arguments pass through String.valueOf, so a null account or domain becomes the text
		// "null" and matches only rows holding that text.
		Cursor c = mDb.query(TABLE, new String[] { KEY_EXTENSION, KEY_DOMAIN },
				KEY_ACCOUNT + "=? AND " + KEY_DOMAIN + "=?", new String[] { String.valueOf(account), String.valueOf(domain) },
				null, null, null);
		try {
			while (c.moveToNext())
				result.add(c.getString(0) + "@" + c.getString(1));
		} finally {
			c.close();
		}
		return result;
	}

	/** The contact id stored for "extension@domain" (or a bare extension), -1 if none. */
	public int getContactIdForExtension(String address) {
		if (TextUtils.isEmpty(address))
			return -1;
		String ext = address;
		String domain = null;
		// Splits at the first '@': "201@corp" looks up extension "201" in domain "corp", while a
		// bare "201" matches that extension in any domain, and the first row returned wins.
		int at = address.indexOf('@');
		if (at >= 0) {
			ext = address.substring(0, at);
			domain = address.substring(at + 1);
		}
		Cursor c = domain == null
				? mDb.query(TABLE, new String[] { KEY_CONTACT_ID }, KEY_EXTENSION + "=?", new String[] { ext }, null, null, null)
				: mDb.query(TABLE, new String[] { KEY_CONTACT_ID }, KEY_EXTENSION + "=? AND " + KEY_DOMAIN + "=?", new String[] { ext, domain }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/** The ids of all contacts that have an extension. */
	public ArrayList<Integer> getAllContactsWithExtensions() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// No selection is applied, and the primary key keeps the returned ids distinct.
		Cursor c = mDb.query(TABLE, new String[] { KEY_CONTACT_ID }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				result.add(c.getInt(0));
		} finally {
			c.close();
		}
		return result;
	}

	public void close() {
		mDb.close();
	}

	/** Every row as {contact id, extension, domain, account}. */
	public List<String[]> getAllRows() {
		List<String[]> result = new ArrayList<String[]>();
		// Values are read as strings, so the contact id comes back in text form, e.g. "42".
		Cursor c = mDb.query(TABLE, new String[] { KEY_CONTACT_ID, KEY_EXTENSION, KEY_DOMAIN, KEY_ACCOUNT },
				null, null, null, null, null);
		try {
			while (c.moveToNext())
				result.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		} finally {
			c.close();
		}
		return result;
	}
}
