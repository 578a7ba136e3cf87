/*
 * Serves the commlogs SQLite table through the ContentProvider interface for two URI forms: the
 * whole table, and one row addressed by a numeric id. Each operation resolves the URI through a
 * lazily built UriMatcher and runs against the database opened by the nested DatabaseHelper.
 * Writes then notify observers of the URI, which refreshes cursors that query registered for it.
 * The helper creates the table directly at version 9 and migrates older files step by step. insert
 * fills defaults for missing columns, and query recovers once from a missing table by recreating
 * it.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.commlog.CommLogConstants;
import com.lanvino.common.util.Log;

import java.util.HashMap;

public class CommLogProvider extends ContentProvider {

	private static final String LOG_TAG = "CommLogProvider";
	
	private static final String DATABASE_NAME = "camm_logs_6.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each increase
	 * needs a matching step in onUpgrade.
	 */
	private static final int    DATABASE_VERSION = 9;
	private static final String COMMLOGS_TABLE_NAME = "commlogs";
	
	/**
	 * Codes returned by the UriMatcher: 1 for the table path, 2 for the table path followed by a
	 * numeric id.
	 */
	private static final int COMMLOGS = 1;
	private static final int COMMLOGS_ID = 2;
	
    private HashMap<String, String> mNotesProjectionMap = null;
	private UriMatcher m_uriMatcher = null;
	
	/**
	 * Synchronized so concurrent callers build and share a single matcher. The '#' wildcard
	 * matches only a digit segment, so a COMMLOGS_ID URI always has its numeric id at path segment
	 * 1.
	 */
	private synchronized UriMatcher getUriMatcher() {  
		if (m_uriMatcher == null) {
			m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			m_uriMatcher.addURI(CommLogConstants.getAuthority(), COMMLOGS_TABLE_NAME, COMMLOGS);
			m_uriMatcher.addURI(CommLogConstants.getAuthority(), COMMLOGS_TABLE_NAME + "/#", COMMLOGS_ID);
		}
		return m_uriMatcher;
	}

    /**
     * Maps each exposed column to itself, so SQLiteQueryBuilder passes projection names through
     * unchanged. NEW_COLUMNS_9 is static and is initialised before any instance call, even though
     * it is declared below.
     */
    private synchronized HashMap<String, String> getNotesProjectionMap() {
        if (mNotesProjectionMap == null) {
        	mNotesProjectionMap = new HashMap<String, String>();
        	mNotesProjectionMap.put(CommLogColumns._ID, CommLogColumns._ID);
        	mNotesProjectionMap.put(CommLogColumns.NAME, CommLogColumns.NAME);
        	mNotesProjectionMap.put(CommLogColumns.COMMLOGS_CONTACT_ID, CommLogColumns.COMMLOGS_CONTACT_ID);
        	mNotesProjectionMap.put(CommLogColumns.NUMBER, CommLogColumns.NUMBER);
        	mNotesProjectionMap.put(CommLogColumns.NUMBER_TYPE, CommLogColumns.NUMBER_TYPE);
        	mNotesProjectionMap.put(CommLogColumns.DTIME, CommLogColumns.DTIME);
        	mNotesProjectionMap.put(CommLogColumns.ACTION, CommLogColumns.ACTION);
        	mNotesProjectionMap.put(CommLogColumns.TRANSFER, CommLogColumns.TRANSFER);
        	mNotesProjectionMap.put(CommLogColumns.CALLSTATUS, CommLogColumns.CALLSTATUS);
        	mNotesProjectionMap.put(CommLogColumns.DURATION, CommLogColumns.DURATION);
        	mNotesProjectionMap.put(CommLogColumns.NEW, CommLogColumns.NEW);
        	mNotesProjectionMap.put(CommLogColumns.ACCOUNT, CommLogColumns.ACCOUNT);
        	for (String column : NEW_COLUMNS_9)
        		mNotesProjectionMap.put(column, column);
        }
        return mNotesProjectionMap;
    }
	
	/** Text columns added in version 9 for the call log screens. */
	private static final String[] NEW_COLUMNS_9 = {CommLogColumns.REMOTE_NAME, CommLogColumns.REMOTE_HOST, CommLogColumns.ACCOUNT_USERNAME,
		CommLogColumns.ACCOUNT_DOMAIN, CommLogColumns.FORWARDED_TO, CommLogColumns.GENBAND_KEY, CommLogColumns.RECORDING};
	
	/**
	 * Opens the database file named DATABASE_NAME; SQLiteOpenHelper calls onCreate for a new file
	 * and onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper (Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
	        // Builds the base schema, then reuses the 8-to-9 step, so a new database ends up with
	        // the same columns as an upgraded one.
	        db.execSQL("CREATE TABLE " + COMMLOGS_TABLE_NAME + " ("
	                + CommLogColumns._ID + " INTEGER PRIMARY KEY,"
	                + CommLogColumns.COMMLOGS_CONTACT_ID + " LONG,"                
	                + CommLogColumns.NAME + " TEXT,"
	                + CommLogColumns.NUMBER + " TEXT,"
	                + CommLogColumns.NUMBER_TYPE + " TEXT,"
	                + CommLogColumns.DURATION + " INTEGER," +
	                CommLogColumns.DTIME + " INTEGER," +
	                CommLogColumns.ACTION + " INTEGER," +
	                CommLogColumns.TRANSFER + " INTEGER," +
	                CommLogColumns.CALLSTATUS + " INTEGER," +
	                CommLogColumns.NEW + " INTEGER," +	                
	                CommLogColumns.ACCOUNT + " TEXT"
	                + ");");
	        upgradeFromVer8ToVer9(db);
		}

		/**
		 * Adds each version 9 column as TEXT with an empty-text default, so rows that already
		 * exist read that default rather than NULL.
		 */
		private void upgradeFromVer8ToVer9 (SQLiteDatabase db) {
			for (String column : NEW_COLUMNS_9)
				db.execSQL("ALTER TABLE " + COMMLOGS_TABLE_NAME + " ADD COLUMN " + column + " TEXT DEFAULT '';");
		}

		private void upgradeFromVer4ToVer5 (SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + COMMLOGS_TABLE_NAME + " ADD COLUMN " + CommLogColumns.TRANSFER + " INTEGER;");
		}
		
		/**
		 * Each ALTER has its own try, so one failure does not stop the other. From version 4,
		 * upgradeFromVer4ToVer5 has just added TRANSFER, so the second ALTER here fails and is
		 * only logged.
		 */
		private void upgradeFromVer5ToVer6 (SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE " + COMMLOGS_TABLE_NAME + " ADD COLUMN " + CommLogColumns.COMMLOGS_CONTACT_ID + " LONG;"); 
			} catch (SQLException e) {
				Log.w(LOG_TAG, "Catched exeption sql COMMLOGS_CONTACT_ID"); 
			}
			try {
				db.execSQL("ALTER TABLE " + COMMLOGS_TABLE_NAME + " ADD COLUMN " + CommLogColumns.TRANSFER + " INTEGER;"); 
			} catch (SQLException e) {
				Log.w(LOG_TAG, "Catched exeption sql TRANSFER"); 
			}
		}
		
		/**
		 * Rows with a NULL number are deleted, not repaired. insert defaults NUMBER, so later rows
		 * are NULL only if a caller stores NULL explicitly.
		 */
		private void upgradeFromVer7ToVer8 (SQLiteDatabase db) {
			db.execSQL("DELETE FROM " + COMMLOGS_TABLE_NAME + " WHERE " + CommLogColumns.NUMBER + " IS NULL");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w(LOG_TAG, "Upgrading Call Log database from version " + oldVersion + " to " + newVersion);
	        
	        if (oldVersion < 3){	// remember, upgrading from 2 or older results in data loss!
	            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	            // Returns right after recreating, since onCreate already builds the full version 9
	            // schema and the later steps would try to add columns again.
	            db.execSQL("DROP TABLE IF EXISTS " + COMMLOGS_TABLE_NAME + ";");
	            onCreate(db);	    
	            return;
	        }
	        // Only an exact version 3 gets ACCOUNT here, because versions below 3 returned above.
	        if (oldVersion == 3) {
	        	Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);	        
		    	String sql = "ALTER TABLE " + COMMLOGS_TABLE_NAME;	    	
		    	sql += " ADD COLUMN " + CommLogColumns.ACCOUNT + " TEXT ;"; 
		    	db.execSQL(sql);   
	        }
	        
	        if (oldVersion < 5) {
	        	Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
	        	upgradeFromVer4ToVer5 (db);
	        }
	        
	        if (oldVersion < 6) {
	        	Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to 6, which should preserve old data");
	        	upgradeFromVer5ToVer6 (db);
	        	oldVersion = 6;
	        }
	        
	        if (oldVersion < 8) {
	        	upgradeFromVer7ToVer8 (db);
	        }
	        
	        if (oldVersion < 9) {
	        	upgradeFromVer8ToVer9 (db);
	        }
		}

	}

	/**
	 * Set in onCreate; the database file itself is opened on the first getWritableDatabase call.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Returns true without opening the database, so a schema or upgrade failure surfaces on
		// the first operation rather than at provider start.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Observers are notified even when no row matched. A null where on the table URI deletes
		// every row.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (getUriMatcher().match(uri)) {
        case COMMLOGS:
            count = db.delete(COMMLOGS_TABLE_NAME, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        case COMMLOGS_ID:
            String noteId = uri.getPathSegments().get(1);
            // The URI id is ANDed with any caller clause, which is wrapped in parentheses so an OR
            // inside it cannot widen the match beyond that row.
            count = db.delete(COMMLOGS_TABLE_NAME, CommLogColumns._ID + "=" + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public String getType(Uri uri) {
	      // Maps the two matched URI forms to the directory and single-item MIME types declared in
	      // CommLogColumns.
	      switch (getUriMatcher().match(uri)) {
	        case COMMLOGS:
	            return CommLogColumns.CONTENT_TYPE;
	        case COMMLOGS_ID:
	            return CommLogColumns.CONTENT_ITEM_TYPE;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI accepts inserts; a URI that already carries an id is rejected.
        if (getUriMatcher().match(uri) != COMMLOGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values; 
        // Works on a copy, so the caller's ContentValues is left unchanged, and a null argument is
        // allowed.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Missing columns get neutral defaults. NEW defaults to 1, marking the entry unseen, while
        // the version 9 columns rely on their table default.
        if (!values.containsKey(CommLogColumns.ACCOUNT)) {
        	values.put(CommLogColumns.ACCOUNT,  "");        	
        }
        if (!values.containsKey(CommLogColumns.COMMLOGS_CONTACT_ID)) {
        	values.put(CommLogColumns.COMMLOGS_CONTACT_ID,  0);
        }
        if (!values.containsKey(CommLogColumns.NAME)) {        
        	values.put(CommLogColumns.NAME,  ""); 
        }
        if (!values.containsKey(CommLogColumns.NUMBER)) {
        	values.put(CommLogColumns.NUMBER,  ""); 
        }
        if (!values.containsKey(CommLogColumns.NUMBER_TYPE)) {
        	values.put(CommLogColumns.NUMBER_TYPE,  "");
        }
        if (!values.containsKey(CommLogColumns.CALLSTATUS)) {
        	values.put(CommLogColumns.CALLSTATUS, 0);
        }
        if (!values.containsKey(CommLogColumns.DTIME)) {
        	values.put(CommLogColumns.DTIME, 0);
        }
        if (!values.containsKey(CommLogColumns.ACTION)) {
        	values.put(CommLogColumns.ACTION, 0);
        }
        if (!values.containsKey(CommLogColumns.TRANSFER)) {
        	values.put(CommLogColumns.TRANSFER, 0);
        }
        if (!values.containsKey(CommLogColumns.DURATION)) {
			values.put(CommLogColumns.DURATION, 0);
		}
        if (!values.containsKey(CommLogColumns.NEW)) {
			values.put(CommLogColumns.NEW, 1);
		}
        
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 check turns into the
        // SQLException below.
        long rowID = db.insert(COMMLOGS_TABLE_NAME, CommLogColumns.NAME, values);
        if (rowID > 0) {
            // Notifies on the new row's URI; observers of the table URI receive it only if they
            // registered for descendants.
            Uri novUri = ContentUris.withAppendedId(CommLogColumns.getContentUri(), rowID);
            getContext().getContentResolver().notifyChange(novUri, null);
            return novUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	     SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	      qb.setTables(COMMLOGS_TABLE_NAME);

	      switch (getUriMatcher().match(uri)) {
	        case COMMLOGS:
	            qb.setProjectionMap(getNotesProjectionMap());
	            break;
	        case COMMLOGS_ID:
	            qb.setProjectionMap(getNotesProjectionMap());
	            // appendWhere is ANDed with the caller's selection, and the digit-only match keeps
	            // the appended id numeric.
	            qb.appendWhere(CommLogColumns._ID + "=" + uri.getPathSegments().get(1));
	            break;

	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	      }

	      String orderBy;
	      // A null or empty sortOrder falls back to newest first by dtime.
	      if (TextUtils.isEmpty(sortOrder)) {
	          orderBy = CommLogColumns.DEFAULT_SORT_ORDER;
	      } else {
	          orderBy = sortOrder;
	      }

	      Cursor cur = null;
	      // Opened writable because the recovery path below may drop and recreate the table.
	      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	      try {
	    	  cur = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

	    	  cur.setNotificationUri(getContext().getContentResolver(), uri);
	      } catch (SQLiteException e) {
	    	  // While the table exists, any other SQLite error, such as an unknown column in the
	    	  // selection, is rethrown unchanged.
	    	  if (hasCommLogsTable(db)) {
	    		  throw e;
	    	  }
	    	  // try recreating the table
	    	  Log.d(LOG_TAG, "Bad table - recreating it");
	    	  if (cur != null) {
	    		  cur.close();
	    	  }
	    	  // Runs only when the table is missing: recreates it, then retries once. A second
	    	  // SQLiteException reaches the caller.
	    	  db.execSQL("DROP TABLE IF EXISTS " + COMMLOGS_TABLE_NAME + ";");
	    	  mOpenHelper.onCreate(db);
	    	  cur = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	    	  cur.setNotificationUri(getContext().getContentResolver(), uri);
	      }
	      return cur;		
	}

	/**
	 * Looks the table up in sqlite_master with a bound name and returns true if a row comes back.
	 * The finally block closes the cursor even if moveToFirst throws.
	 */
	private static boolean hasCommLogsTable(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new String[] {COMMLOGS_TABLE_NAME});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Uses the same URI handling as delete: the table URI updates rows matching where, and the
		// id URI ANDs the row id with it. Observers are notified even when the count is 0.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (getUriMatcher().match(uri)) {
        case COMMLOGS:
            count = db.update(COMMLOGS_TABLE_NAME, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        case COMMLOGS_ID:
            String noteId = uri.getPathSegments().get(1);
            count = db.update(COMMLOGS_TABLE_NAME, values, CommLogColumns._ID + "=" + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }		
	}
}
