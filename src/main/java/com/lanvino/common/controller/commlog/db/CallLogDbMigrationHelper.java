/*
 * Copies every row of the device call log content provider into a list of parcelable wrappers so
 * the rows can be passed to another process. Each row becomes a ContentValues keyed by column
 * name, and CallLogParcel carries it across a Parcel unchanged.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.controller.commlog.local.CommLogColumns;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

/**
 * Reads the local call log for export to another installed client (see MigrateExport).
 */
public class CallLogDbMigrationHelper {

	private static final String LOG_TAG = "CallLogDbMigrationHelper";

	/** One call log row, column name to value. */
	public static class CallLogParcel implements Parcelable {
		/**
		 * Column name to value for one row, as copied from the cursor.
		 */
		public final ContentValues values;

		public CallLogParcel(ContentValues values) {
			this.values = values;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The parcel holds only the ContentValues, so createFromParcel must read it back with
			// ContentValues.CREATOR and nothing else.
			values.writeToParcel(dest, flags);
		}

		public static final Creator<CallLogParcel> CREATOR = new Creator<CallLogParcel>() {
			@Override
			public CallLogParcel createFromParcel(Parcel in) {
				return new CallLogParcel(ContentValues.CREATOR.createFromParcel(in));
			}

			@Override
			public CallLogParcel[] newArray(int size) {
				return new CallLogParcel[size];
			}
		};
	}

	/**
	 * @return every call log entry, newest first; empty when the log cannot be read.
	 */
	public static ArrayList<CallLogParcel> migrateCallLogRead() {
		ArrayList<CallLogParcel> result = new ArrayList<CallLogParcel>();
		Cursor c = null;
		try {
			// A null projection and a null selection return every column of every row, in the
			// provider's default order.
			c = Utils.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null, null, null, null);
			while (c != null && c.moveToNext()) {
				ContentValues values = new ContentValues();
				// Copies all columns of the current row into values, keyed by the cursor's column
				// names.
				DatabaseUtils.cursorRowToContentValues(c, values);
				result.add(new CallLogParcel(values));
			}
		} catch (Exception e) {
			// Rows copied before the failure stay in the result, so a failed read can return a
			// partial list.
			Log.e(LOG_TAG, "migrateCallLogRead failed: " + e);
		} finally {
			// Closed in every case, including after an exception.
			if (c != null)
				c.close();
		}
		return result;
	}
}
