package com.lanvino.common.controller.commlog.local;

import android.database.Cursor;

import com.lanvino.common.controller.commlog.CommLogDataObject;

public class LocalCommLogConversion {
	
	/**
	 * getDataObject reads each of these columns by name. getColumnIndex gives -1 for any column
	 * absent from the cursor.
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
		"duration"
	};
		
	/**
	 * Moves mCursor to the given position and converts that row to CommLogDataObject
	 * @param mCursor
	 * @param position
	 * @return
	 */
	public static CommLogDataObject getDataObject(Cursor mCursor, int position){
    	// Position runs from 0 to getCount() minus 1. The result of the move is not checked.
    	mCursor.moveToPosition(position);
    	return getDataObject(mCursor);
	}
	
	/**
	 * Converts call from mCursor to CommLogDataObject
	 * @param mCursor
	 * @return
	 */
	public static CommLogDataObject getDataObject(Cursor mCursor){
		// This reads the row the cursor currently points at, so the caller positions it first.
		return new CommLogDataObject(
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
				mCursor.getInt(mCursor.getColumnIndex("duration"))
				);
	}
}
