/*
 * Stores VoIP account settings in one SQLite table and rebuilds Account objects from it. Each
 * instance opens a writable database through the nested helper in its constructor and uses that
 * handle for every call until close(), so callers must close each instance, as
 * deleteExistingAccount does with its short-lived one. Writes go through getDbValues, which
 * flattens an Account into column values. Reads go through constructAccountUsingDb, which rebuilds
 * one Account from the current cursor row. The nickname column is the primary key and picks the
 * row for update and delete.
 */
package com.lanvino.voip.uicontroller.netlogin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.settings.ISettings;

import java.util.ArrayList;

/**
 * The column-to-field mapping in getDbValues and constructAccountUsingDb must stay in step with
 * the CREATE TABLE statement in DatabaseHelper.onCreate.
 */
class AccountDb2 {

	private static final String LOG_TAG = "AccountDB";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops and
	 * recreates the table, so every stored account is lost. A new column also needs this bump,
	 * because onCreate runs only when the database file does not exist yet.
	 */
	private static final int    DATABASE_VERSION = 1;
	private static final String DATABASE_NAME    = "com.lanvino.db2";
	private static final String ACCOUNTS_TABLE_NAME = "accounts2";

	/**
	 * Column names shared by the writer, the reader and the schema; nickname is the primary key,
	 * so two rows cannot share a nickname.
	 */
	public static final String DB_NICKNAME = "nickname";
	public static final String DB_DISPLAY_NAME = "display_name";
	public static final String DB_USER_NAME = "user_name";
	public static final String DB_PASSWORD = "password";
	public static final String DB_DOMAIN = "domain";
	public static final String DB_OUTBOUND_PROXY = "outbound_proxy";
	public static final String DB_VOICEMAIL_NUMBER = "vm_number";
	public static final String DB_AUTHORIZATION_USER = "authorization_user";
	/**
	 * Boolean settings are stored as INTEGER 1 or 0, and transport and encryption types as enum
	 * ordinals.
	 */
	public static final String DB_USE_GLOBAL_IP = "use_globalip";
	public static final String DB_USE_GLOBAL_IP_3G = "use_globalip_3g";
	public static final String DB_REGISTER_FOR_INCOMING = "register_for_incoming";
	public static final String DB_REGISTRATION_INTERVAL = "registration_interval";
	public static final String DB_IS_ENABLED = "is_enabled";
	public static final String DB_USE_SINGLE_REGISTER = "use_single_register";
	public static final String DB_SIP_TRANSPORT = "sip_transport";
	public static final String DB_ENCRYPT_AUDIO = "encrypt_audio";
	public static final String DB_USE_TELURI = "use_teluri";
	public static final String DB_UDP_KEEPALIVE = "udp_keepalive";
	public static final String DB_UDP_KEEPALIVE_3G = "udp_keepalive_3g";
	
    /**
     * Three numbered sets of match, remove-prefix and add-prefix strings, stored as TEXT and
     * applied on read only when non-null.
     */
    public static final String DB_DP_MATCH_1 = "dp_match_1";
    public static final String DB_DP_REMOVE_PREFIX_1 = "dp_remove_prefix_1";
    public static final String DB_DP_ADD_PREFIX_1 = "dp_add_prefix_1";
 
    public static final String DB_DP_MATCH_2 = "dp_match_2";
    public static final String DB_DP_REMOVE_PREFIX_2 = "dp_remove_prefix_2";
    public static final String DB_DP_ADD_PREFIX_2 = "dp_add_prefix_2";
 
    public static final String DB_DP_MATCH_3 = "dp_match_3";
    public static final String DB_DP_REMOVE_PREFIX_3 = "dp_remove_prefix_3";
    public static final String DB_DP_ADD_PREFIX_3 = "dp_add_prefix_3";
 
	
    /**
     * Set once in the constructor and used by every instance method; mSqliteDb cannot be used
     * after close().
     */
    Context mContext;
    private DatabaseHelper mDbHelper;
    SQLiteDatabase mSqliteDb;

    /**
     * @param context The Context within which to work, used to create the DB
     */
    public AccountDb2(Context context) {
        // getWritableDatabase creates the file and table through onCreate on first use, or runs
        // onUpgrade when the stored version is lower, so construction can do disk work.
        mContext = context;
        mDbHelper = new DatabaseHelper(mContext);
        mSqliteDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the handle that every method of this instance uses; afterwards, open a new AccountDb2
     * rather than reusing this one.
     */
    public void close() {
    	mSqliteDb.close();
    }

    /**
     * Deletes rows matching a raw where clause whose ? placeholders are filled from whereArgs; a
     * null where removes every row, and the result is the number of rows removed.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        count = mSqliteDb.delete(ACCOUNTS_TABLE_NAME, where, whereArgs);
        return count;
    }
    
    /**
     * Opens a database on the context from Utils, deletes the row whose nickname matches data,
     * then closes it; the deleted count is discarded.
     */
    public static void deleteExistingAccount(Account data) {

        Log.d(LOG_TAG, "deleteExistingAccount()");
    	AccountDb2 tempDb = new AccountDb2(Utils.getContext());
        tempDb.deleteAccount(data);
        tempDb.close();
    }
    
    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, for example on a
     * duplicate nickname, so -1 means nothing was written; any other value is the new row id.
     */
    public long addAccount(Account account) {
    	
    	long row=-1;
        try {
        	row = mSqliteDb.insert(ACCOUNTS_TABLE_NAME, null, getDbValues(account));
        }
        catch (SQLException e) {
            Log.e(LOG_TAG, "Unable to add account " + e);
        }
        Log.e(LOG_TAG, "row=="+row);
        return row;
    }    
    
    /**
     * Rewrites every column of the row whose nickname equals origNickName, so a rename works:
     * changing "home" to "work" passes an Account named "work" with origNickName "home". Returns
     * rows changed, 0 if no row had origNickName, or -1 if an SQLException was caught.
     */
    public int updateAccount(Account account, String origNickName) {
    	
    	int count=-1;
    	String where = DB_NICKNAME + "=?";
		String[] whereArgs = new String[] {origNickName};
        try {
        	 count = mSqliteDb.update(ACCOUNTS_TABLE_NAME, getDbValues(account), where, whereArgs);
        }
        catch (SQLException e) {
            Log.e(LOG_TAG, "Unable to update account " + e);
        }
        return count;
    }
    
    /**
     * Matches on account.getNickname() only; returns rows removed, at most 1 since nickname is the
     * primary key, or -1 on SQLException.
     */
    public int deleteAccount(IAccountReadOnly account) {
    	
    	int count=-1;
    	String where = DB_NICKNAME + "=?";
		String[] whereArgs = new String[] {account.getNickname()};
        try {
        	 count = mSqliteDb.delete(ACCOUNTS_TABLE_NAME, where, whereArgs);
        }
        catch (SQLException e) {
            Log.e(LOG_TAG, "Unable to delete account " + account.getNickname() + " " + e);
        }
        return count;
    }    
    
    /**
     * Returns every account that could be rebuilt; rows missing a required column are skipped
     * after constructAccountUsingDb logs them. An empty table or a query failing with SQLException
     * gives an empty list, not null.
     */
    public ArrayList<IAccountReadOnly> getAllAccounts() {
    	
        // Select all stored accounts
    	Cursor cursor;
    	ArrayList<IAccountReadOnly> outList = new ArrayList<IAccountReadOnly>();
    	
    	try {
	        cursor = mSqliteDb.query(ACCOUNTS_TABLE_NAME, 
	                			null,   // All columns
	                			null,   // No where
	                			null,
	                			null,
	                			null,
	                			null);

	        int numRows = cursor.getCount();

	        // The loop is bounded by numRows, so with zero rows constructAccountUsingDb is never
	        // called on an empty cursor.
	        cursor.moveToFirst();
	        for (int i=0; i < numRows; ++i) {
	        	Account account = constructAccountUsingDb(cursor);
	        	if (account!=null)
	        		outList.add(account);
	            cursor.moveToNext();
	        }
	        cursor.close();
    	}
        catch (SQLException e) {
        	Log.e(LOG_TAG, "Unable to query accounts " + e.toString());
        }        

        return outList;
    }    
    
    
    
    
    /**
     * Booleans become 1 or 0 and transport and encryption types become their ordinal(), so
     * reordering those enum constants changes what existing rows mean when read back. Only the
     * status's enabled flag is kept: eRegistered and eTryingToRegister both store 1, eDisabled
     * stores 0.
     */
    public ContentValues getDbValues(Account data) {

    	ContentValues contentValues = new ContentValues();

    			
    	contentValues.put(DB_NICKNAME, data.getNickname());
		contentValues.put(DB_DISPLAY_NAME, data.getDisplayName());
		contentValues.put(DB_USER_NAME, data.getUserName());
		contentValues.put(DB_PASSWORD, data.getPassword());
		contentValues.put(DB_DOMAIN, data.getDomain());
		contentValues.put(DB_OUTBOUND_PROXY, data.getOutProxy());

		contentValues.put(DB_AUTHORIZATION_USER, data.getAuthorizationName());
		contentValues.put(DB_VOICEMAIL_NUMBER, data.getVoiceMail());
		contentValues.put(DB_USE_GLOBAL_IP, new Integer(data.getGlobalIp() ? 1 : 0));
		contentValues.put(DB_USE_GLOBAL_IP_3G, new Integer(data.getGlobalIp3G() ? 1 : 0));
		contentValues.put(DB_REGISTER_FOR_INCOMING, new Integer(data.getIncomingCalls() ? 1 : 0));
		contentValues.put(DB_REGISTRATION_INTERVAL, new Integer(data.getSipRegistrationInterval()));
		contentValues.put(DB_IS_ENABLED, new Integer(data.getAccountStatus().isEnabled() ? 1 : 0));
		contentValues.put(DB_USE_SINGLE_REGISTER, new Integer(data.getSingleRegister() ? 1 : 0));
		contentValues.put(DB_SIP_TRANSPORT, new Integer(data.getSipTransportType().ordinal()));
		contentValues.put(DB_ENCRYPT_AUDIO, new Integer(data.getEncryptAudioType().ordinal()));
		contentValues.put(DB_USE_TELURI, new Integer(data.getUseTelUri() ? 1 : 0));
		contentValues.put(DB_UDP_KEEPALIVE, new Integer(data.getUdpKeepaliveWifi()));
		contentValues.put(DB_UDP_KEEPALIVE_3G, new Integer(data.getUdpKeepalive3G()));
		contentValues.put(DB_DP_MATCH_1, data.getDpMatch1());
		contentValues.put(DB_DP_REMOVE_PREFIX_1, data.getDpRemovePrefix1());
		contentValues.put(DB_DP_ADD_PREFIX_1, data.getDpAddPrefix1());
		contentValues.put(DB_DP_MATCH_2, data.getDpMatch2());
		contentValues.put(DB_DP_REMOVE_PREFIX_2, data.getDpRemovePrefix2());
		contentValues.put(DB_DP_ADD_PREFIX_2, data.getDpAddPrefix2());
		contentValues.put(DB_DP_MATCH_3, data.getDpMatch3());
		contentValues.put(DB_DP_REMOVE_PREFIX_3, data.getDpRemovePrefix3());
		contentValues.put(DB_DP_ADD_PREFIX_3, data.getDpAddPrefix3());

        
        return contentValues;
    }
    
    
    /**
     * Reads the row the cursor points at without moving it. Nickname, display name, user name and
     * domain must all be non-null, otherwise the row is logged as corrupt and null is returned.
     * Any other null column leaves that field at the value a new Account starts with.
     */
    public Account constructAccountUsingDb(Cursor cursor) {
    	
    	Account account=null;
        ContentValues returnValues = new ContentValues();
        Integer tempInt;
        String tempString;
        // Copies the whole row so each column can be fetched by name; getAsString and getAsInteger
        // return null for a missing or NULL value.
        DatabaseUtils.cursorRowToContentValues(cursor, returnValues);
		String tempNickName = returnValues.getAsString(DB_NICKNAME);
		String tempDisplayName = returnValues.getAsString(DB_DISPLAY_NAME);
		String tempUserName = returnValues.getAsString(DB_USER_NAME);
		String tempDomain = returnValues.getAsString(DB_DOMAIN);
		if (tempNickName != null && tempDisplayName != null && tempUserName != null && tempDomain != null) {
			account = new Account();
			account.setNickname(tempNickName);
			account.setDisplayName(tempDisplayName);
			account.setUserName(tempUserName);
			account.setDomain(tempDomain);
		
			tempString = returnValues.getAsString(DB_PASSWORD);  
	        if (tempString != null) {
	        	account.setPassword(tempString);
	        }
			tempString = returnValues.getAsString(DB_OUTBOUND_PROXY);
	        if (tempString != null) {
	        	account.setOutboundProxy(tempString);
	        }
			tempString = returnValues.getAsString(DB_AUTHORIZATION_USER);
	        if (tempString != null) {
	        	account.setAuthorizationName(tempString);
	        }
			tempString = returnValues.getAsString(DB_VOICEMAIL_NUMBER);
	        if (tempString != null) {
	        	account.setVoiceMail(tempString);
	        }
	        
	        tempInt = returnValues.getAsInteger(DB_USE_GLOBAL_IP);
	        if (tempInt != null) {
	        	account.setGlobalIp(tempInt != 0);
	        }
			
	        tempInt = returnValues.getAsInteger(DB_USE_GLOBAL_IP_3G);
	        if (tempInt != null) {
	        	account.setGlobalIp3G(tempInt != 0);
	        }
	        
	        tempInt = returnValues.getAsInteger(DB_USE_SINGLE_REGISTER);
	        if (tempInt != null) {
	        	account.setSingleRegister(tempInt != 0);
	        }
	        
	        tempInt = returnValues.getAsInteger(DB_SIP_TRANSPORT);
	        if (tempInt != null) {
	        	account.setSipTransportType(ISettings.ESipTransportType2.sGetValueFromOrdinal(tempInt));
	        }

	        tempInt = returnValues.getAsInteger(DB_ENCRYPT_AUDIO);
	        if (tempInt != null) {
	        	account.setEncryptAudioType(ISettings.EEncryptAudio2.sGetValueFromOrdinal(tempInt));
	        }

	        tempInt = returnValues.getAsInteger(DB_REGISTER_FOR_INCOMING);
	        if (tempInt != null) {
	        	account.setIncomingCalls(tempInt);
	        }

	        tempInt = returnValues.getAsInteger(DB_REGISTRATION_INTERVAL);
	        if (tempInt != null) {
	        	account.setSipRegistrationInterval(tempInt);
	        }

	        tempInt = returnValues.getAsInteger(DB_USE_TELURI);
	        if (tempInt != null) {
	        	account.setUseTelUri(tempInt != 0);
	        }

	        tempInt = returnValues.getAsInteger(DB_IS_ENABLED);
	        if (tempInt != null) {
	        	// Registration state is not stored, so an enabled row always comes back as
	        	// eTryingToRegister: an account saved while eRegistered (stored 1) returns as
	        	// eTryingToRegister, and 0 gives eDisabled.
	        	account.setAccountStatus(tempInt == 0 ? EAccountStatus.eDisabled : EAccountStatus.eTryingToRegister);
	        }

	        tempInt= returnValues.getAsInteger(DB_UDP_KEEPALIVE);
	        if (tempInt != null) {
	        	account.setUdpKeepaliveWifi(tempInt);
	        }

	        tempInt = returnValues.getAsInteger(DB_UDP_KEEPALIVE_3G);
	        if (tempInt != null) {
	        	account.setUdpKeepalive3G(tempInt);
	        }

	        tempString = returnValues.getAsString(DB_DP_MATCH_1);
	        if (tempString != null) {
	        	account.setDpMatch1(tempString);
	        }
	        
	        tempString = returnValues.getAsString(DB_DP_REMOVE_PREFIX_1);
	        if (tempString != null) {
	        	account.setDpRemovePrefix1(tempString);
	        }

	        tempString = returnValues.getAsString(DB_DP_ADD_PREFIX_1);
	        if (tempString != null) {
	        	account.setDpAddPrefix1(tempString);
	        }

	        tempString = returnValues.getAsString(DB_DP_MATCH_2);
	        if (tempString != null) {
	        	account.setDpMatch2(tempString);
	        }
	        
	        tempString = returnValues.getAsString(DB_DP_REMOVE_PREFIX_2);
	        if (tempString != null) {
	        	account.setDpRemovePrefix2(tempString);
	        }

	        tempString = returnValues.getAsString(DB_DP_ADD_PREFIX_2);
	        if (tempString != null) {
	        	account.setDpAddPrefix2(tempString);
	        }

	        tempString = returnValues.getAsString(DB_DP_MATCH_3);
	        if (tempString != null) {
	        	account.setDpMatch3(tempString);
	        }
	        
	        tempString = returnValues.getAsString(DB_DP_REMOVE_PREFIX_3);
	        if (tempString != null) {
	        	account.setDpRemovePrefix3(tempString);
	        }

	        tempString = returnValues.getAsString(DB_DP_ADD_PREFIX_3);
	        if (tempString != null) {
	        	account.setDpAddPrefix3(tempString);
	        }

		} else {
			Log.e(LOG_TAG, "Account database entry is corrupt ");
		}

        return account;

    }    
    
    

   /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created; every column except the nickname key
         * may be NULL, which is why the reader checks each value.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE_NAME + " ("
                    + DB_NICKNAME + " TEXT PRIMARY KEY,"
                    + DB_DISPLAY_NAME + " TEXT,"
                    + DB_USER_NAME + " TEXT,"
                    + DB_PASSWORD + " TEXT,"
                    + DB_DOMAIN + " TEXT,"
                    + DB_OUTBOUND_PROXY + " TEXT,"
                    + DB_AUTHORIZATION_USER + " TEXT,"
                    + DB_VOICEMAIL_NUMBER + " TEXT,"
                    + DB_USE_GLOBAL_IP + " INTEGER,"
                    + DB_USE_GLOBAL_IP_3G + " INTEGER,"
                    + DB_REGISTRATION_INTERVAL + " INTEGER,"
                    + DB_IS_ENABLED + " INTEGER,"
                    + DB_USE_SINGLE_REGISTER + " INTEGER,"
                    + DB_SIP_TRANSPORT + " INTEGER,"
                    + DB_ENCRYPT_AUDIO + " INTEGER,"
                    + DB_USE_TELURI + " INTEGER,"
                    + DB_REGISTER_FOR_INCOMING + " INTEGER,"
                    + DB_UDP_KEEPALIVE + " INTEGER,"
                    + DB_UDP_KEEPALIVE_3G + " INTEGER,"
                    
                    + DB_DP_MATCH_1 + " TEXT,"
                    + DB_DP_REMOVE_PREFIX_1 + " TEXT,"
                    + DB_DP_ADD_PREFIX_1 + " TEXT,"
                    
                    + DB_DP_MATCH_2 + " TEXT,"
                    + DB_DP_REMOVE_PREFIX_2 + " TEXT,"
                    + DB_DP_ADD_PREFIX_2 + " TEXT,"
                    
                    + DB_DP_MATCH_3 + " TEXT,"
                    + DB_DP_REMOVE_PREFIX_3 + " TEXT,"
                    + DB_DP_ADD_PREFIX_3 + " TEXT"
                    
                    + ");");
        }

        /**
         * Runs when the stored version is lower than DATABASE_VERSION; the table is dropped, not
         * migrated, then rebuilt empty by onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE_NAME + ";");
            onCreate(db);
        }
    }	    
    

}
