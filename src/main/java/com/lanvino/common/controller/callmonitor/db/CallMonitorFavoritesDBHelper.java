/*
 * Keeps an ordered list of remote line handles in a per-account SQLite table and mirrors it in
 * memory as a handle-to-position map plus a list in position order. Instances are cached per
 * account suffix, and construction loads every row sorted by position, so reads afterwards come
 * from memory. Adding a line appends a row at the list's current size. Updates and deletes change
 * the in-memory list first and then rewrite each row's position from its list index.
 * destroyInstance closes the database and drops the cached helper, so the next getInstance for
 * that suffix reopens the file and reloads the rows.
 */
package com.lanvino.common.controller.callmonitor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CallMonitorFavoritesDBHelper extends SQLiteOpenHelper implements ICallMonitorFavoritesDBHelper
{
	private static final String LOG_TAG = CallMonitorFavoritesDBHelper.class.getSimpleName();
	/**
	 * One helper per account suffix; the overloads that take no suffix all share the same key.
	 */
	private static HashMap<String, CallMonitorFavoritesDBHelper> sInstances = new HashMap<String, CallMonitorFavoritesDBHelper>();

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "callmonitor_favorites.db";
	/**
	 * Used only for a non-empty suffix, e.g. suffix "abc" gives callmonitor_favorites_abc.db.
	 */
	private static final String DATABASE_NAME_FORMAT = "callmonitor_favorites_%s.db";

	// Table name
	private static final String TABLE_NAME = "cm_fav";

	// Table Columns names
	public static final String COLUMN_ID = "id";
	private static final String REMOTE_LINE_HANDLE = "remote_line_handle";
	private static final String POSITION = "position";

	private IController mCtrl;
	/**
	 * Maps each handle to its position; getPostion and getRemoteLinesCount read from it, and
	 * getAllRemoteLines rebuilds it from the table.
	 */
	private HashMap<String, Integer> mRemoteLines = new HashMap<String, Integer> ();
	/**
	 * Handles in position order; updateDB writes each index back to the table as that handle's
	 * position.
	 */
	private ArrayList<String> mRemoteLinesList = new ArrayList<String> ();

	public static void destroyInstance()
	{
		destroyInstance("");		
	}

	public static void destroyInstance(String accountSufix)
	{
		CallMonitorFavoritesDBHelper inst = sInstances.get(accountSufix);
		if(inst != null)
		{
			// The cached entry is removed only after the database is closed, so a later
			// getInstance for this suffix builds a new helper that reloads from disk.
			inst.closeDB();
			sInstances.remove(accountSufix);
		}
	}

	private static String getDbName(String accountSufix)
	{
		// A null or empty suffix selects the default file; the two-argument constructor passes
		// null and so also gets it.
		return TextUtils.isEmpty(accountSufix)? DATABASE_NAME : String.format(DATABASE_NAME_FORMAT, accountSufix);
	}

	/** Get instance with default name */
	public static CallMonitorFavoritesDBHelper getInstance(IController iController)
	{
		return getInstance(iController, "");
	}
	
	public static CallMonitorFavoritesDBHelper getInstance(IController iController, String prefix)
	{
		CallMonitorFavoritesDBHelper inst = sInstances.get(prefix);	
		if(inst == null)
		{
			// Runs only on the first request for a prefix; later calls return the same helper with
			// its in-memory state.
			inst = new CallMonitorFavoritesDBHelper(iController.getContext(), iController, prefix);
				sInstances.put(prefix, inst);
		}
		return inst;
	}

	private CallMonitorFavoritesDBHelper(Context context, IController iController)
	{
		this(context, iController, null);
	}

	private CallMonitorFavoritesDBHelper(Context context, IController iController, String prefix)
	{
		super(context, getDbName(prefix), null, DATABASE_VERSION);
		this.mCtrl = iController;
		// Fills both in-memory collections before any caller can read them; the first database
		// open also runs onCreate when the file is new.
		getAllRemoteLines();
	}

	private void closeDB()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		if(db != null && db.isOpen())
		{
			db.close();
		}
	}


	private void addRemoteLineToDB(String remoteLineHandle)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		// This runs before addRemoteLine appends the handle to the list, so the list size is the
		// new row's 0-based index.
		ContentValues cv = new ContentValues();
		cv.put(REMOTE_LINE_HANDLE, remoteLineHandle);
		cv.put(POSITION, mRemoteLinesList.size()); //always put the last position
		// insertOrThrow throws on failure, and addRemoteLine then stops before the in-memory
		// collections change.
		db.insertOrThrow(TABLE_NAME, null, cv);

		db.close(); // Closing database connection
	}

	private void clearTable(SQLiteDatabase db)
	{
		String sqlClearTable = "DELETE FROM " + TABLE_NAME;
		db.execSQL(sqlClearTable);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The handle column is not unique, so adding the same handle twice stores two rows.
		String createStr = "CREATE TABLE IF NOT EXISTS " 
				+ TABLE_NAME  
				+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ REMOTE_LINE_HANDLE  + " TEXT, "
				+ POSITION + " INTEGER "
				+ " );";
		db.execSQL(createStr);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < DATABASE_VERSION)
		{
			db.execSQL("DROP TABLE IF EXIST " + TABLE_NAME);
			onCreate(db);			
		}
	}
	
	@Override
	public void addRemoteLine(String remoteLineHandle)
	{
		// The database write comes first because it takes the position from the list size before
		// the list grows.
		addRemoteLineToDB(remoteLineHandle);
		// The map holds the same 0-based position as the row. The third line added gets 2.
		mRemoteLines.put(remoteLineHandle, mRemoteLinesList.size());
		mRemoteLinesList.add(remoteLineHandle);
	}

	@Override
	public int updateRemoteLine(String remoteLineHandle, int position)
	{
		if (TextUtils.isEmpty(remoteLineHandle) || (position < 0))
		{
			Log.e(LOG_TAG, "Cannnot update DB with parameters remoteLineHandle: " + remoteLineHandle + ", position: " + position);
			return -1;
		}
		
		// Drops the handle's old entry, then inserts it at the index and shifts later entries up. A
		// position above the size of the list without it throws IndexOutOfBoundsException. updateDB
		// then renumbers the rows from the list indices.
		mRemoteLinesList.remove(remoteLineHandle);
		// Example: list [a,b,c] and updateRemoteLine(c, 0) give [a,b] after the remove, then
		// [c,a,b], and updateDB writes c=0, a=1, b=2.
		mRemoteLinesList.add(position, remoteLineHandle);
		updateDB();
		
		// 0 means success; -1 is returned only for an empty handle or a negative position.
		return 0;
	}

	@Override
	public int getPostion(String remoteLineHandle)
	{
		// An unknown handle gives null here, and -1 is returned for it.
		Integer position = mRemoteLines.get(remoteLineHandle);
		return position == null ? -1 : position;
	}

	@Override
	public HashMap<String, Integer> getAllRemoteLines()
	{
		// New collections replace the old ones, so a map returned by an earlier call keeps its old
		// contents.
		mRemoteLines = new HashMap<String, Integer> ();
		mRemoteLinesList  = new ArrayList<String> ();
		// Ordering by position makes the rebuilt list follow the stored order.
		String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + POSITION;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				String remoteLineHandle = cursor.getString(cursor.getColumnIndex(REMOTE_LINE_HANDLE));
				int pos = cursor.getInt(cursor.getColumnIndex(POSITION));

				// For duplicate rows the list keeps one entry, and the map keeps the position of
				// the row read later in position order.
				if(!mRemoteLinesList.contains(remoteLineHandle))
				{
					mRemoteLinesList.add(remoteLineHandle);
				}
				mRemoteLines.put(remoteLineHandle, pos);	
			} while (cursor.moveToNext());
		}
		cursor.close();

		return mRemoteLines;
	}
	
	private void updateDB()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		// One ContentValues is reused, and each pass overwrites POSITION with the current index.
		// Each UPDATE sets that position on every row with the handle.
		for(int i = 0; i< mRemoteLinesList.size(); i++)
		{
			String remoteLineHandle = mRemoteLinesList.get(i);
			String whereClause = REMOTE_LINE_HANDLE + " = ?";
			cv.put(POSITION, i);
			db.update(TABLE_NAME, cv, whereClause, new String[] { remoteLineHandle });
			// Keeps the map in step with the rows, so getPostion matches the new order.
			mRemoteLines.put(remoteLineHandle, i);
		}
		db.close(); // Closing database connection

	}

	@Override
	public int getRemoteLinesCount()
	{
		// Counts distinct handles, because duplicate rows share one map key.
		return mRemoteLines.size();
	}

	@Override
	public int deleteRemoteLine(String remoteLineHandle)
	{
		if(TextUtils.isEmpty(remoteLineHandle))
		{
			Log.e(LOG_TAG, "Cannnot update DB with parameters remoteLineHandle: " + remoteLineHandle);
			return -1;
		}
		
		// Memory is updated first, then every row with this handle is deleted and the remaining
		// rows are renumbered. Example: deleting a from [c,a,b] leaves c=0, b=1.
		mRemoteLines.remove(remoteLineHandle);
		mRemoteLinesList.remove(remoteLineHandle);
		
		SQLiteDatabase db = this.getWritableDatabase();
		int _id = db.delete(TABLE_NAME, REMOTE_LINE_HANDLE + " = ? " , new String[] { String.valueOf(remoteLineHandle) });
		db.close(); // Closing database connection
		updateDB();
		// Returns the number of rows deleted, which is 0 for a handle with no rows.
		return _id;
	}

}
