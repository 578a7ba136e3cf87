/*
 * Turns rows of a call-log cursor into CallLogDataObject instances. DesiredColumns lists the same
 * eighteen column names that the row converter reads. The positional overload moves the cursor and
 * then hands off to the converter, which reads the current row.
 */
package com.lanvino.common.controller.commlog.local;

import android.database.Cursor;

import com.lanvino.common.controller.commlog.CallLogDataObject;

public class LocalCommLogConversion {
	
	/**
	 * Order matches the CallLogDataObject constructor arguments used below; getColumnIndex returns
	 * -1 for any name absent from the cursor.
	 */
	public static String[] DesiredColumns = new String[] {
		"_id",
		"number",
		"commlog_contact_id",
		"name",
		"account",
		"number_type",
		"dtime",
		"action",
		"callstat",
		"transfer",
		"duration",
		"remote_name",
		"remote_host",
		"account_username",
		"account_domain",
		"forwarded_to",
		"genband_key",
		"recording_file"
	};
		
	/**
	 * Moves mCursor to the given position and converts that row to CallLogDataObject
	 * @param mCursor
	 * @param position
	 * @return
	 */
	public static CallLogDataObject getDataObject(Cursor mCursor, int position){
    	// The boolean result is not checked, so position must lie in 0..getCount()-1 for the
    	// following read to refer to that row.
    	mCursor.moveToPosition(position);
    	return getDataObject(mCursor);
	}
	
	/**
	 * Converts call from mCursor to CallLogDataObject
	 * @param mCursor
	 * @return
	 */
	public static CallLogDataObject getDataObject(Cursor mCursor){
		// Each column is located by name, so column order in the cursor does not matter; dtime is
		// read as a long, ids and counters as ints, the rest as strings.
		return new CallLogDataObject(
				mCursor.getInt(mCursor.getColumnIndex("_id")),
				mCursor.getString(mCursor.getColumnIndex("number")),
				mCursor.getInt(mCursor.getColumnIndex("commlog_contact_id")),
				mCursor.getString(mCursor.getColumnIndex("name")),
				mCursor.getString(mCursor.getColumnIndex("account")),
				mCursor.getString(mCursor.getColumnIndex("number_type")),
				mCursor.getLong(mCursor.getColumnIndex("dtime")),
				mCursor.getInt(mCursor.getColumnIndex("action")),
				mCursor.getInt(mCursor.getColumnIndex("callstat")),
				mCursor.getInt(mCursor.getColumnIndex("transfer")),
				mCursor.getInt(mCursor.getColumnIndex("duration")),
				mCursor.getString(mCursor.getColumnIndex("remote_name")),
				mCursor.getString(mCursor.getColumnIndex("remote_host")),
				mCursor.getString(mCursor.getColumnIndex("account_username")),
				mCursor.getString(mCursor.getColumnIndex("account_domain")),
				mCursor.getString(mCursor.getColumnIndex("forwarded_to")),
				mCursor.getString(mCursor.getColumnIndex("genband_key")),
				mCursor.getString(mCursor.getColumnIndex("recording_file"))
				);
	}
}
