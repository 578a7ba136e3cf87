package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * Reads the stored IM messages, each with its session's account, remote address and type, for
 * export to another installed client (see MigrateExport).
 */
public class ImDbMigrationHelper {

	private static final String LOG_TAG = "ImDbMigrationHelper";

	/** One message row with its session columns, column name to value. */
	public static class ImDbParcel implements Parcelable {
		public final ContentValues values;

		public ImDbParcel(ContentValues values) {
			this.values = values;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			values.writeToParcel(dest, flags);
		}

		public static final Creator<ImDbParcel> CREATOR = new Creator<ImDbParcel>() {
			@Override
			public ImDbParcel createFromParcel(Parcel in) {
				return new ImDbParcel(ContentValues.CREATOR.createFromParcel(in));
			}

			@Override
			public ImDbParcel[] newArray(int size) {
				return new ImDbParcel[size];
			}
		};
	}

	/**
	 * @return every message that is not deleted, oldest first; empty when the database cannot be
	 * read.
	 */
	public static ArrayList<ImDbParcel> migrateImRead(Context context) {
		ArrayList<ImDbParcel> result = new ArrayList<ImDbParcel>();
		Cursor c = null;
		try {
			c = ImDatabaseHelper.getInstance(Controllers.get().base).getReadableDatabase().rawQuery(
					"SELECT s.account, s.remote, s.type AS session_type, s.muc_room, m.type, m.body, m.remote AS sender,"
					+ " m.created, m.read FROM " + ImDatabaseHelper.MESSAGES + " m JOIN " + ImDatabaseHelper.SESSIONS
					+ " s ON m.session_id=s._id WHERE m.deleted=? ORDER BY m.created", new String[]{"0"});
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, values);
				result.add(new ImDbParcel(values));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "migrateImRead failed: " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
}
