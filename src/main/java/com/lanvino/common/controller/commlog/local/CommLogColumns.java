/*
 * Holds the content URI, MIME types, default ordering and column names of the commlogs table, so
 * the provider and its callers share one set of string keys. The URI is built on first use from
 * the authority that CommLogConstants supplies.
 */
package com.lanvino.common.controller.commlog.local;

import android.net.Uri;
import android.provider.BaseColumns;

import com.lanvino.common.controller.commlog.CommLogConstants;

public class CommLogColumns implements BaseColumns {
	private CommLogColumns() {}
	
	/**
	 * Left null until the first getContentUri call, so the authority is read only then and is not
	 * re-read afterwards.
	 */
	private static Uri CONTENT_URI = null;
	
	public static Uri getContentUri() {
		if ( CONTENT_URI == null ) {
			CONTENT_URI = Uri.parse("content://" + CommLogConstants.getAuthority() + "/commlogs");
		}
		return CONTENT_URI;
	}
	
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of calllogs
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.commlog";
    
    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single calllogs.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.commlog";
    
    /**
     * Default sort order
     */
    public static final String DEFAULT_SORT_ORDER = "dtime DESC";
    
    /**
     * The provider's table schema and projection map use these names exactly, so renaming one here
     * renames the SQL column.
     */
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String NUMBER_TYPE = "number_type";
    public static final String COMMLOGS_CONTACT_ID = "commlog_contact_id";
    
    public static final String CALLSTATUS = "callstat";
    public static final String DURATION = "duration";
    public static final String TIME = "time";
    public static final String ACTION = "action";
    public static final String TRANSFER = "transfer";  
    public static final String NEW = "newlog";  // unseen log
    public static final String ACCOUNT = "account";  // account used to perform call
    
    public static final String REMOTE_NAME = "remote_name";
    public static final String REMOTE_HOST = "remote_host";
    public static final String ACCOUNT_USERNAME = "account_username";
    public static final String ACCOUNT_DOMAIN = "account_domain";
    public static final String FORWARDED_TO = "forwarded_to";
    public static final String GENBAND_KEY = "genband_key";
    public static final String RECORDING = "recording_file";
    
    /**
     * DATE and TIME appear neither in the provider's created schema nor in its projection map;
     * DTIME is the column the default sort order uses.
     */
    public static final String DATE = "date";
    public static final String DTIME = "dtime";

}
