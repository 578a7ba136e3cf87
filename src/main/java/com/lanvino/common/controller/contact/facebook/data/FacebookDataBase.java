/*
 * Stores Facebook data in the SQLite file "Facebook.db", which has two tables. Photos holds one
 * row per friend uid with the picture URL and image bytes; UserInfo holds at most one uid marking
 * that a user logged in. Every public method calls open() itself, which builds a new helper and
 * fetches a writable database, and leaves it open. Callers are expected to call close()
 * afterwards. The inner helper creates both tables on first open. When the database cannot be
 * opened, methods return -1, 0, null or false rather than throwing.
 */
package com.lanvino.common.controller.contact.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvino.common.util.Log;

public class FacebookDataBase {
	public static final String LOG_TAG = "FacebookDataBase";
	private static final String FACEBOOK_DATABASE_NAME = "Facebook.db";
	private static final int FACEBOOK_DATABASE_VERSION = 1;
	private static final String TABLE_NAME_PHOTOS = "Photos";
	private static final String TABLE_NAME_USER_INFORMATION = "UserInfo";

	private static final String DB_FACEBOOK_LINK = "link";
	private static final String DB_FACEBOOK_PHOTO = "photo";
	private static final String DB_FACEBOOK_UID = "uid";

	private static final String DB_FACEBOOK_USER_UID = "uid";

	private static final String TABLE_PHOTOS_CREATE = "create table "
			+ TABLE_NAME_PHOTOS + " (" + DB_FACEBOOK_UID
			+ " text primary key," + DB_FACEBOOK_LINK + " text not null,"
			+ DB_FACEBOOK_PHOTO + " blob" + ");";

	private static final String TABLE_USER_INFORMATION_CREATE = "create table "
			+ TABLE_NAME_USER_INFORMATION + " (" + DB_FACEBOOK_USER_UID
			+ " text primary key" + ");";

	private Context mContext;

	/**
	 * Both fields are replaced on every successful open().
	 */
	private SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mSQLiteDatabase;

	public FacebookDataBase(Context aContext) {
		mContext = aContext;
	}

	public void close() {
		Log.d(LOG_TAG, "close() called");
		if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
			mSQLiteDatabase.close();
		}
	}

	/**
	 * The loop retries without delay and returns false once the 21st attempt fails. When it
	 * returns, it always returns true.
	 */
	public boolean open() throws SQLException {
		Log.d(LOG_TAG, "open() called");
		int attempts = 0;
		boolean pass = false;
		// Retries opening; gives up after 20 failed attempts
		while (pass == false) {
			try {
				mDatabaseHelper = new FacebookDataBaseHelper(mContext);
				mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
				pass = true;
			} catch (Exception e) {
				Log.d(LOG_TAG,
						"An error occured then trying to open the database. "
								+ e.getMessage());
				attempts++;
				if (attempts > 20) {
					return false;
				}
			}
		}
		return pass;
	}

	/**
	 * Returns the number of rows deleted. A failed open also returns 0, so the two cases look the
	 * same to the caller.
	 */
	public int deleteAllPhotoData() {
		if (!open()) {
			return 0;
		}
		return mSQLiteDatabase.delete(TABLE_NAME_PHOTOS, null, null);
	}

	/**
	 * Returns -1 when open fails. SQLiteDatabase.insert also returns -1 on failure, for example
	 * when the uid already exists. Otherwise it returns the new row id, narrowed to int.
	 */
	public int insertPicture(String uid, String link, byte[] picture) {
		int liReturnValue = 0;
		if (!open()) {
			liReturnValue = -1;
		} else {
			ContentValues loContentValues = new ContentValues();
			loContentValues.put(DB_FACEBOOK_UID, uid);
			loContentValues.put(DB_FACEBOOK_LINK, link);
			loContentValues.put(DB_FACEBOOK_PHOTO, picture);
			liReturnValue = (int) mSQLiteDatabase.insert(TABLE_NAME_PHOTOS,
					null, loContentValues);
		}
		return liReturnValue;
	}

	/**
	 * Returns the decoded image from the first matching row, or null when open fails, no row
	 * matches, or the bytes do not decode.
	 */
	public Bitmap getPicture(String uid) {
		if (!this.open()) {
			return null;
		}
		Bitmap loBitmap = null;

		String[] laColumns = { DB_FACEBOOK_UID, DB_FACEBOOK_LINK,
				DB_FACEBOOK_PHOTO };

		final String loWhere = String.format("%s = ?", DB_FACEBOOK_UID);

		final String[] laWhereArguments = new String[] { uid };

		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(TABLE_NAME_PHOTOS, laColumns,
					loWhere, laWhereArguments, null, null, DB_FACEBOOK_UID);
			int UIDColumnIndex = 0;
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					// The photo column is looked up by name rather than assumed from laColumns
					// order.
					UIDColumnIndex = loCursor.getColumnIndex(DB_FACEBOOK_PHOTO);
					byte[] byteArray = loCursor.getBlob(UIDColumnIndex);
					loBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
							byteArray.length, null);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return loBitmap;
	}

	/**
	 * Returns the URL stored alongside the picture, or null when open fails or no row matches.
	 */
	public String getPictureLink(String uid) {
		if (!this.open()) {
			return null;
		}
		String url = null;

		String[] laColumns = { DB_FACEBOOK_LINK };

		final String loWhere = String.format("%s = ?", DB_FACEBOOK_UID);

		final String[] laWhereArguments = new String[] { uid };

		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(TABLE_NAME_PHOTOS, laColumns,
					loWhere, laWhereArguments, null, null, DB_FACEBOOK_UID);
			int UIDColumnIndex = 0;
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					UIDColumnIndex = loCursor.getColumnIndex(DB_FACEBOOK_LINK);
					url = loCursor.getString(UIDColumnIndex);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return url;
	}

	/**
	 * Returns true only when at least one Photos row with that uid was deleted.
	 */
	public boolean deletePicture(String aUid) {
		boolean deleted = false;
		if (!this.open()) {
			return deleted;
		}
		final String loWhere = String.format("%s = ?", DB_FACEBOOK_UID);
		final String[] laWhereArguments = new String[] { aUid };
		int liSuccess = mSQLiteDatabase.delete(TABLE_NAME_PHOTOS, loWhere,
				laWhereArguments);
		if (liSuccess > 0) {
			deleted = true;
		}

		return deleted;
	}

	/**
	 * Returns true when UserInfo holds any row, whatever its uid.
	 */
	public boolean wasFacebookUsed() {
		if (!open()) {
			return false;
		}

		boolean lbReturnValue = false;
		String[] laColumns = { DB_FACEBOOK_USER_UID };
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(TABLE_NAME_USER_INFORMATION,
					laColumns, null, null, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					lbReturnValue = true;
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return lbReturnValue;
	}

	/**
	 * Looks in the Photos table, so true means a picture row exists for this uid.
	 */
	public boolean wasUsedBySpecificUser(String uid) {
		if (!this.open()) {
			return false;
		}
		boolean lbReturnValue = false;

		String[] laColumns = { DB_FACEBOOK_UID };
		final String loWhere = String.format("%s = ?", DB_FACEBOOK_UID);
		final String[] laWhereArguments = new String[] { uid };
		Cursor loCursor = null;

		try {
			loCursor = mSQLiteDatabase.query(TABLE_NAME_PHOTOS, laColumns,
					loWhere, laWhereArguments, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					lbReturnValue = true;
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return lbReturnValue;
	}

	/**
	 * Delete then insert keeps UserInfo at one row. Returns the new row id, or -1 when open or the
	 * insert fails.
	 */
	public int setUser(String uid) {
		if (!open()) {
			return -1;
		}
		mSQLiteDatabase.delete(TABLE_NAME_USER_INFORMATION, null, null);

		ContentValues loContentValues = new ContentValues();
		loContentValues.put(DB_FACEBOOK_USER_UID, uid);

		return (int) mSQLiteDatabase.insert(
				TABLE_NAME_USER_INFORMATION, null, loContentValues);
	}

	/**
	 * Only UserInfo is cleared; stored photos stay.
	 */
	public void removeUser() {
		if (!open()) {
			return;
		}
		mSQLiteDatabase.delete(TABLE_NAME_USER_INFORMATION, null, null);
	}

	private class FacebookDataBaseHelper extends SQLiteOpenHelper {

		public FacebookDataBaseHelper(Context context) {
			super(context, FACEBOOK_DATABASE_NAME, null,
					FACEBOOK_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(LOG_TAG, "Creating database " + db.getPath());
			db.execSQL(TABLE_PHOTOS_CREATE);
			db.execSQL(TABLE_USER_INFORMATION_CREATE);
		}

		/**
		 * Only logs, so the schema stays as it was created at version 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(LOG_TAG, "Upgrading database " + db.getPath() + " from version:" + oldVersion + " to version:" + newVersion);
		}
	}
}
