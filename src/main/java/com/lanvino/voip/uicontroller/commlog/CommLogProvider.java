/*
 * A ContentProvider that stores call-log rows in one SQLite table. A static UriMatcher routes each
 * content URI to either the whole table or a single row by id. The database is opened lazily
 * through the helper on the first getWritableDatabase call, and a version change drops the table
 * and recreates it. Insert fills every missing column with a default, and every successful write
 * notifies observers. Query returns a cursor that watches the requested URI and is sorted newest
 * dtime first unless the caller gives an order.
 */
package com.lanvino.voip.uicontroller.commlog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.commlog.CommLogs.CommLogColumns;

import java.util.HashMap;

public class CommLogProvider extends ContentProvider{

    private static final String LOG_TAG = "CommLogProvider";

    /**
     * Raising DATABASE_VERSION makes onUpgrade run on existing installs, which discards every
     * stored row.
     */
    private static final String DATABASE_NAME = "camm_logs_6.db";
    private static final int DATABASE_VERSION = 3;
    private static final String COMMLOGS_TABLE_NAME = "commlogs";

    /**
     * Maps each allowed column name to itself, which limits what a query projection can name to
     * the columns listed in the static block.
     */
    private static HashMap<String, String> sNotesProjectionMap;

    /**
     * Match codes returned by sUriMatcher: COMMLOGS for the table URI, COMMLOGS_ID for a URI
     * ending in a numeric row id.
     */
    private static final int COMMLOGS = 1;
    private static final int COMMLOGS_ID = 2;

    private static final UriMatcher sUriMatcher;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID is an INTEGER PRIMARY KEY, so in SQLite it aliases the rowid, and the id
            // returned by db.insert is the row's _ID.
            db.execSQL("CREATE TABLE " + COMMLOGS_TABLE_NAME + " ("
                    + CommLogColumns._ID + " INTEGER PRIMARY KEY,"
                    + CommLogColumns.NAME + " TEXT,"
                    + CommLogColumns.NUMBER + " TEXT,"
                    + CommLogColumns.NUMBER_TYPE + " TEXT, "
                    + CommLogColumns.DURATION + " INTEGER, "
                    + CommLogColumns.DTIME  + " INTEGER,"
                    + CommLogColumns.ACTION + " INTEGER,"
                    + CommLogColumns.CALLSTATUS + " INTEGER,"
                    + CommLogColumns.NEW + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Called when the stored database version is lower than DATABASE_VERSION.
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            
			// This is a real quick way of upgrading the database 
            // We will delete old commLog table and create a new one 
            db.execSQL("DROP TABLE IF EXISTS " + COMMLOGS_TABLE_NAME + ";");
            // Recreates an empty table with the current schema after the drop.
            this.onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; no file is opened or created until a CRUD method asks for the
        // database.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count=0;
        // For the table URI the caller's where clause is used as is; a null where deletes every
        // row.
        switch (sUriMatcher.match(uri)) {
        case COMMLOGS:
            count =  db.delete(COMMLOGS_TABLE_NAME, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count ;

        case COMMLOGS_ID:
            String noteId = uri.getPathSegments().get(1);
            count = db.delete(COMMLOGS_TABLE_NAME,
					CommLogColumns._ID + "=" + noteId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), whereArgs);
            // Observers are notified even when no row matched and count is 0.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        default:
            break;
        }
        // Reached only through the default branch, i.e. a URI neither pattern matches.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        String type = "";
        // Returns the directory MIME type for the table URI and the item type for a single-row
        // URI.
        switch (sUriMatcher.match(uri)) {
	        case COMMLOGS:
	            type = CommLogColumns.CONTENT_TYPE;
	            break;
	
	        case COMMLOGS_ID:
	        	type = CommLogColumns.CONTENT_ITEM_TYPE;
	            break;
	
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != COMMLOGS) {
            // Inserts are accepted only on the table URI; inserting into commlogs/5 throws.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy so defaults are not written into the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey(CommLogColumns.NAME) == false) {
            values.put(CommLogColumns.NAME, "");
        }
        
        if (values.containsKey(CommLogColumns.NUMBER) == false) {
            values.put(CommLogColumns.NUMBER, "");
        }
        
        if (values.containsKey(CommLogColumns.NUMBER_TYPE) == false) {
            values.put(CommLogColumns.NUMBER_TYPE, "");
        }
        
        if (values.containsKey(CommLogColumns.CALLSTATUS) == false) {
            values.put(CommLogColumns.CALLSTATUS, 0);
        }
        
        if (values.containsKey(CommLogColumns.DTIME) == false) {
            values.put(CommLogColumns.DTIME, 0);
        }
        
        if (values.containsKey(CommLogColumns.ACTION) == false) {
            values.put(CommLogColumns.ACTION, 0);
        }
        
        if (values.containsKey(CommLogColumns.DURATION) == false) {
            values.put(CommLogColumns.DURATION, 0); //initialize duration with 0
        }
        
        if (values.containsKey(CommLogColumns.NEW) == false) {
            values.put(CommLogColumns.NEW, 1); //initialize all new values as true
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // NAME is passed as the null-column hack, but it is always set above, so the values are
        // never empty. db.insert returns -1 on failure.
        long rowID = db.insert(COMMLOGS_TABLE_NAME, CommLogColumns.NAME, values);
        // A -1 result skips this branch and ends in the SQLException below.
        if (rowID > 0) {
            // add the new rowId to the end of the URI
            Uri novUri = ContentUris.withAppendedId(CommLogColumns.CONTENT_URI, rowID);
            // Notifies the new row's URI, so observers of the table URI hear of it only if they
            // registered for descendants.
            getContext().getContentResolver().notifyChange(novUri, null);
            return novUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(COMMLOGS_TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
        case COMMLOGS:
            qb.setProjectionMap(sNotesProjectionMap);
            break;

        case COMMLOGS_ID:
            qb.setProjectionMap(sNotesProjectionMap);
            // The id filter is added through appendWhere, and the builder ANDs it with the
            // caller's selection.
            qb.appendWhere(CommLogColumns._ID + "="
					+ uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order the rows come back by dtime descending, newest first.
            orderBy = CommLogColumns.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A writable handle is used for reads too, which also triggers creation or upgrade on
        // first use.
        Cursor cur  = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        
        // Tell the cursor what uri to watch, so it knows when its source data changes
        cur.setNotificationUri(getContext().getContentResolver(), uri);
        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Follows the same routing and id-plus-where pattern as delete, and notifies even when
        // count is 0.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count=0;
        switch (sUriMatcher.match(uri)) {
        case COMMLOGS:
            count =  db.update(COMMLOGS_TABLE_NAME, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        	

        case COMMLOGS_ID:
            String noteId = uri.getPathSegments().get(1);
				count = db.update(COMMLOGS_TABLE_NAME, values,
						CommLogColumns._ID + "=" + noteId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        default:
            break;
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    static {
        // Runs once at class load, before onCreate or any CRUD call uses the matcher or the
        // projection map.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(CommLogs.AUTHORITY, "commlogs", COMMLOGS);
        // "#" matches only a numeric segment, so commlogs/abc falls to NO_MATCH and every method
        // throws.
        sUriMatcher.addURI(CommLogs.AUTHORITY, "commlogs/#", COMMLOGS_ID);

        sNotesProjectionMap = new HashMap<String, String>();
        // Every table column is listed with an identity mapping, so names pass through unchanged.
        sNotesProjectionMap.put(CommLogColumns._ID, CommLogColumns._ID);
        sNotesProjectionMap.put(CommLogColumns.NAME, CommLogColumns.NAME);
        sNotesProjectionMap.put(CommLogColumns.NUMBER, CommLogColumns.NUMBER);
        sNotesProjectionMap.put(CommLogColumns.NUMBER_TYPE, CommLogColumns.NUMBER_TYPE);
        sNotesProjectionMap.put(CommLogColumns.DTIME, CommLogColumns.DTIME);
        sNotesProjectionMap.put(CommLogColumns.ACTION, CommLogColumns.ACTION);
        sNotesProjectionMap.put(CommLogColumns.CALLSTATUS, CommLogColumns.CALLSTATUS);
        sNotesProjectionMap.put(CommLogColumns.DURATION, CommLogColumns.DURATION);
        sNotesProjectionMap.put(CommLogColumns.NEW, CommLogColumns.NEW);
    }
}
