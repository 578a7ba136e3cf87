/*
 * Keeps SIP and XMPP buddy records in a local SQLite file with two tables, opening a writable
 * handle in the constructor through a private SQLiteOpenHelper. Callers insert, update and delete
 * rows through the shared mSqliteDb handle, and read rows back either as raw cursors or as Buddy
 * and XmppBuddy objects built one cursor row at a time. The other methods use mSqliteDb as it
 * stands, so they must run between open() and close(). Raising the schema version drops both
 * tables and recreates them empty.
 */
package com.lanvino.common.controller.contact.buddy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class BuddyDB {
	public static final String LOG_TAG = "BuddyDB";

	// Database fields
	private static final String SIP_BUDDY_TABLE_NAME = "sip_buddy";
	/**
	 * Row id column name shared by both tables, each defining it as an autoincrement primary key.
	 */
	public static final String DB_BUDDY_KEY_ROWID = "_id";
	public static final String DB_BUDDY_DISPLAY_NAME = "display_name";
	public static final String DB_BUDDY_MOBILE_NUMBER = "mobile_number";
	public static final String DB_BUDDY_HOME_NUMBER = "home_number";
	public static final String DB_BUDDY_WORK_NUMBER = "work_number";
	public static final String DB_BUDDY_HOME_PAGE = "home_page";
	public static final String DB_BUDDY_SOFTPHONE = "softphone";
	public static final String DB_BUDDY_IM_URI = "im_uri";
	/**
	 * Also used as a column of the XMPP table, where it is likewise not null.
	 */
	public static final String DB_BUDDY_ACCOUNT_ID = "account_id";
	public static final String DB_BUDDY_CONTACT_ID = "contact_id";
	
	
	private static final String XMPP_BUDDY_TABLE_NAME = "xmpp_buddy";
	public static final String DB_XMPP_BUDDY_DISPLAY_NAME = "xmpp_display_name";
	public static final String DB_XMPP_BUDDY_USERNAME = "username";	
	

	SQLiteDatabase mSqliteDb;
	private BuddyDatabaseHelper mDbHelper;
	Context mContext;

	private static final String BUDDY_DATABASE_NAME = "buddy.db";
	/**
	 * Any change to this number makes onUpgrade run on existing installs, which wipes both tables.
	 */
	private static final int BUDDY_DATABASE_VERSION = 3;
	/**
	 * Because account_id is not null, an insert without an account fails.
	 */
	private static final String DATABASE_CREATE =
	        "create table " + SIP_BUDDY_TABLE_NAME + " ("
			+ DB_BUDDY_KEY_ROWID + " integer primary key autoincrement,"
			+ DB_BUDDY_ACCOUNT_ID + " text not null,"
			+ DB_BUDDY_DISPLAY_NAME + " text,"      
			+ DB_BUDDY_MOBILE_NUMBER + " text," 
			+ DB_BUDDY_HOME_NUMBER + " text," 
			+ DB_BUDDY_WORK_NUMBER + " text," 
			+ DB_BUDDY_HOME_PAGE + " text," 
			+ DB_BUDDY_SOFTPHONE + " text," 
			+ DB_BUDDY_IM_URI + " text," 
			+ DB_BUDDY_CONTACT_ID + " text"
			+ ");";
	
	/**
	 * Reuses the _id and account_id column names of the SIP table, so those constants address both
	 * tables.
	 */
	private static final String XMPP_DATABASE_CREATE =
	        "create table " + XMPP_BUDDY_TABLE_NAME + " ("
			+ DB_BUDDY_KEY_ROWID + " integer primary key autoincrement,"
			+ DB_BUDDY_ACCOUNT_ID + " text not null,"
			+ DB_XMPP_BUDDY_USERNAME + " text,"      
			+ DB_XMPP_BUDDY_DISPLAY_NAME + " text"
			+ ");";

	private static class BuddyDatabaseHelper extends SQLiteOpenHelper {

		public BuddyDatabaseHelper(Context context) {
			super(context, BUDDY_DATABASE_NAME, null, BUDDY_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created together, so a new database file always holds both.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(XMPP_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion
			        + " to " + newVersion + ", which will destroy all old data");
			// The old and new versions are only logged; every upgrade drops both tables whatever
			// the versions are.
			db.execSQL("DROP TABLE IF EXISTS " + SIP_BUDDY_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + XMPP_BUDDY_TABLE_NAME);
			onCreate(db);
		}
	}

	public BuddyDB(Context context) {
		mContext = context;
		open();
	}

	/**
	 * Builds a new helper on each call; getWritableDatabase creates or upgrades the file as
	 * needed. Returns this so calls can be chained.
	 */
	public BuddyDB open() throws SQLException {
		mDbHelper = new BuddyDatabaseHelper(mContext);
		mSqliteDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Skips the call when the handle is already closed, so calling close twice does nothing
		// the second time.
		if(mSqliteDb.isOpen()) {
			mSqliteDb.close();
		}
	}

	public boolean isOpen() {
		// Reports false before any handle has been assigned.
		if(null == mSqliteDb) {
			return false;
		} else {
			return mSqliteDb.isOpen();
		}
	}

	 public int deleteByImUri(String im_uri) {	  	
		  // String.valueOf turns a null argument into the text "null", so a null value matches
		  // only rows storing that text.
		  return mSqliteDb.delete(SIP_BUDDY_TABLE_NAME, DB_BUDDY_IM_URI + "= ?",
				  new String[] { String.valueOf(im_uri) });
	  }	

	  /**
	   * The Uri is ignored; the where clause and its arguments go straight to SQLite, and a null
	   * where clause deletes every SIP row. Returns the number of deleted rows.
	   */
	  public int delete(Uri url, String where, String[] whereArgs) {
		  return mSqliteDb.delete(SIP_BUDDY_TABLE_NAME, where, whereArgs);
	  }

	  
	   /**
	    * Same as delete but on the XMPP table; the Uri is likewise ignored.
	    */
	   public int deleteXmppDatabase(Uri url, String where, String[] whereArgs) {
		   return mSqliteDb.delete(XMPP_BUDDY_TABLE_NAME, where, whereArgs);
	   }	
	   
	   /**
	    * Returns the new row id, or -1 when SQLite rejects the insert, for example when the
	    * account is null.
	    */
	   public long createBuddy(XmppBuddy buddy) {		   
		   ContentValues initialValues = new ContentValues();
		   initialValues.put(DB_XMPP_BUDDY_USERNAME, buddy.getUsername());
		   initialValues.put(DB_XMPP_BUDDY_DISPLAY_NAME, buddy.getDisplayName());
		   initialValues.put(DB_BUDDY_ACCOUNT_ID, buddy.getAccount());

		   return mSqliteDb.insert(XMPP_BUDDY_TABLE_NAME, null, initialValues);

	 }
	 
	   /**
	    * True when at least one SIP row with this id was removed.
	    */
	   public boolean deleteBuddy(long rowId) {
	        return mSqliteDb.delete(SIP_BUDDY_TABLE_NAME, DB_BUDDY_KEY_ROWID + "=" + rowId, null) > 0;
	    }
	   
	   /**
	    * The cursor holds only the row id and display name of every SIP row; the caller closes it.
	    */
	   public Cursor fetchAllBuddies() {
		      return mSqliteDb.query(SIP_BUDDY_TABLE_NAME, new String[] {
		    		  DB_BUDDY_KEY_ROWID, 
		    		  DB_BUDDY_DISPLAY_NAME, 
		    		  }, null, null, null, null, null);
		    }

		    /**
		     * Distinct query for one SIP row; the cursor is moved to its first row so it can be
		     * read at once, and it stays empty when no row has that id.
		     */
		    public Cursor fetchBuddy(long rowId) throws SQLException {
		        Cursor mCursor =

		            mSqliteDb.query(true, SIP_BUDDY_TABLE_NAME, new String[] {
		            		DB_BUDDY_KEY_ROWID,
		            		DB_BUDDY_DISPLAY_NAME        
		            		 }, DB_BUDDY_KEY_ROWID + "=" + rowId, null,
		                    null, null, null, null);
		        if (mCursor != null) {
		            mCursor.moveToFirst();
		        }
		        return mCursor;
		    }

	   /**
	    * Returns the row id of the SIP row matching both the IM URI and the account, or -1 when
	    * none matches.
	    */
	   public long retrieveBuddyRowID(String accountUri, String imUri)
	   {
		   long row = -1;	
		   String sql = "select "+ DB_BUDDY_KEY_ROWID +" from " + SIP_BUDDY_TABLE_NAME +
				 " where " + DB_BUDDY_IM_URI +
				 "= ?"
				 + " and " + DB_BUDDY_ACCOUNT_ID 
				 + "= ?";
			
		   SQLiteStatement sqlIfExists = mSqliteDb.compileStatement(sql);
		   try {
			   sqlIfExists.bindString(1, String.valueOf(imUri));
			   sqlIfExists.bindString(2, String.valueOf(accountUri));
			   // A query with no result row throws SQLiteDoneException, which is turned into -1;
			   // when several rows match, the value of the first row is returned.
			   row = sqlIfExists.simpleQueryForLong();
		   } catch (SQLiteDoneException e) {
			   row = -1;
		   } finally {
			   sqlIfExists.close();
		   }
		   return row;
	   }	
	   
	   
	    /**
	     * Changes only the display name and account of the XMPP row; the username keeps its stored
	     * value. True when a row was updated.
	     */
	    public boolean updateBuddy(long rowId, XmppBuddy buddy) {
	        ContentValues args = new ContentValues();
			   args.put(DB_XMPP_BUDDY_DISPLAY_NAME, buddy.getDisplayName());
			   args.put(DB_BUDDY_ACCOUNT_ID, buddy.getAccount());
			   return mSqliteDb.update(XMPP_BUDDY_TABLE_NAME, args, DB_BUDDY_KEY_ROWID + "=" + rowId, null) > 0;	        
	    }


	/**
	 * Copies the cursor's current row into ContentValues and sets only the fields whose column is
	 * non-null. The cursor must already sit on a SIP row that includes the contact_id column.
	 */
	public Buddy constructBuddytUsingDb(Cursor pCursor)
	{
		     ContentValues fontValues = new ContentValues();
		     DatabaseUtils.cursorRowToContentValues(pCursor, fontValues);
		     Buddy result = new Buddy();
		     
		     String displayName =  fontValues.getAsString(DB_BUDDY_DISPLAY_NAME);
		     if (displayName != null) {
		    	 result.setDisplayName(displayName);
		     }

		     String mobileNumber =  fontValues.getAsString(DB_BUDDY_MOBILE_NUMBER);
		     if (mobileNumber != null) {
		    	 result.setMobileNumber(mobileNumber);
		     }

		     String homeNumber =  fontValues.getAsString(DB_BUDDY_HOME_NUMBER);
		     if (homeNumber != null) {
		    	 result.setHomeNumber(homeNumber);
		     }	  
		     
		     String workNumber =  fontValues.getAsString(DB_BUDDY_WORK_NUMBER);
		     if (workNumber != null) {
		    	 result.setWorkNumber(workNumber);
		     }     
		     
		     String softPhone =  fontValues.getAsString(DB_BUDDY_SOFTPHONE);
		     if (softPhone != null) {
		    	 result.setSoftphone(softPhone);
		     }     		     
		     
		     
		     String imUri =  fontValues.getAsString(DB_BUDDY_IM_URI);
		     if (imUri != null) {
		    	 result.setimUri(imUri);
		     }   

		     String accountId =  fontValues.getAsString(DB_BUDDY_ACCOUNT_ID);
		     if (accountId != null) {
		    	 result.setAccount(accountId);
		     }
		     
		     // contact_id is stored as text; getAsInteger parses it, so "42" becomes 42. The row
		     // must hold a contact_id that parses as an integer.
		     int contactid =  fontValues.getAsInteger(DB_BUDDY_CONTACT_ID);
		     result.setContactId(contactid);
		     
		     return result;
	}
	
	/**
	 * Builds an XmppBuddy from the cursor's current row, or returns null when the row has no
	 * username.
	 */
	public XmppBuddy constructXmppBuddytUsingDb(Cursor pCursor)
	{
		     ContentValues fontValues = new ContentValues();
		     DatabaseUtils.cursorRowToContentValues(pCursor, fontValues);
		     XmppBuddy result = new XmppBuddy();
		     
		     String username =  fontValues.getAsString(DB_XMPP_BUDDY_USERNAME);

		     String displayName =  fontValues.getAsString(DB_XMPP_BUDDY_DISPLAY_NAME);
		     
		     // The username is the one required field; such a row is logged and yields null, which
		     // getAllXmppBuddies leaves out.
		     if (username == null)
		     {
		    	 Log.e(LOG_TAG, "XmppBuddy database entry is corrupt ");
		    	 result = null;
		     }
		     else
		     {    	 
		    	 result.setUsername(username);
			     if (displayName != null) {
			    	 result.setDisplayName(displayName);
			     }  
			     
			     String accountId =  fontValues.getAsString(DB_BUDDY_ACCOUNT_ID);
			     if (accountId != null) {
			    	 result.setAccount(accountId);
			     }
		     }
		     
		     
		     return result;
	}


	/**
	 * Reads every column of every SIP row. On SQLException the error is logged and the buddies
	 * built so far are returned; the cursor is closed in every case.
	 */
	public ArrayList<Buddy> getAllSIPBuddies() {
		Cursor c = null;
		ArrayList<Buddy> ret = new ArrayList<Buddy>();
		try {
			c = mSqliteDb.query(SIP_BUDDY_TABLE_NAME, null, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			// The loop runs getCount times, so an empty table gives an empty list.
			for (int i = 0; i < numRows; ++i) {
				Buddy e = constructBuddytUsingDb(c);
				if(null != e) {
					ret.add(e);
				}
				c.moveToNext();
			}
		} catch(SQLException e) {
			Log.e(LOG_TAG, "Unable to query buddies " + e.toString());
		} finally {
			if(null != c) {
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Same walk over the XMPP table; rows without a username are dropped from the result.
	 */
	public ArrayList<XmppBuddy> getAllXmppBuddies() {
		Cursor c = null;
		ArrayList<XmppBuddy> ret = new ArrayList<XmppBuddy>();
		try {
			c = mSqliteDb.query(XMPP_BUDDY_TABLE_NAME, null, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				XmppBuddy e = constructXmppBuddytUsingDb(c);
				if(null != e) {
					ret.add(e);
				}
				c.moveToNext();
			}
		} catch(SQLException e) {
			Log.e(LOG_TAG, "Unable to query buddies " + e.toString());
		} finally {
			if(null != c) {
				c.close();
			}
		}
		return ret;
	}	
	

}
