package com.lanvino.voip.uicontroller.commlog;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract shared by the provider and its clients: authority, content URI, MIME types and column
 * names.
 */
public final class CommLogs {
        public static final String AUTHORITY = "com.lanvino.voip.commlog";
        /**
         * The CALL_* and ACTION_* constants form one chain from 0 to 4, so no two of them share a
         * value. Inserting a constant in the middle shifts every later value.
         */
        public static final int CALL_INCOMING = 0; 
		public static final int CALL_OUTGOING = CALL_INCOMING + 1; 
		public static final int CALL_MISSED = CALL_OUTGOING + 1;
		public static final int ACTION_CALL = CALL_MISSED + 1;
		public static final int ACTION_CHAT = ACTION_CALL + 1;
        
        /**
         * CommLogs table contents.
         */
        public static final class CommLogColumns implements BaseColumns {
            
             // This class cannot be instantiated
        	@SuppressWarnings("unused")
			private CommLogColumns() {}

            /**
             * The content:// style URL for this table
             */
            public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/commlogs");

            /**
             * The MIME type of {@link #CONTENT_URI} providing a directory of
             * commlogs.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.commlog";

            /**
             * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
             * commlog.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.commlog";

            
             public static final String NAME = "name";       //string: name of person 
             public static final String NUMBER = "number";   //string: number of person
             public static final String NUMBER_TYPE = "number_type";   //string: type of number (Home, Mobile, etc...)
             /**
              * TIME and DATE have no column in the provider's table; the creation statement never
              * includes them.
              */
             public static final String TIME = "time";
             public static final String DURATION = "duration";   //integer: duration of the call
             public static final String DATE = "date";
             public static final String ACTION = "action";       //this will be the type of action 
             public static final String CALLSTATUS = "callstat";       //this will be the type of call status
             public static final String NEW = "newlog"; // boolean:  0- old value for this log; 1- this is a new value  
             /**
              * DEFAULT_SORT_ORDER spells this column name literally. If the value changes, that
              * string must change with it.
              */
             public static final String DTIME = "dtime"; // sorting comm logs by this field. 
             
             /**
              * The default sort order for this table
              */
             public static final String DEFAULT_SORT_ORDER = "dtime DESC";
 
       }
      
}
