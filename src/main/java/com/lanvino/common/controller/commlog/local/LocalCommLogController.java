package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;

import java.util.Date;

public class LocalCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents {
	
	private static final String LOG_TAG = "LocalCommLogController";
	private ECallLogFilterType mCallLogFilterType;
	private Cursor mFilteredCursor;
	private CallManager mCallManager;
	
	private IController mController;

	/**
	 *	Public ctor
	 */
	public LocalCommLogController(IController mController){
		// mController must be set before the filter call below, which runs refreshCallList and
		// queries through it.
		this.mController = mController;
		setCallLogFilterType(ECallLogFilterType.eAll);
		mCallManager = CallManager.getInstance();
	}

	/**
	 * public void shutDown()
	 * @throws Throwable
	 * Closes cursor
	 */
	@Override
	public void shutDown() throws Throwable{
		Log.d(LOG_TAG, "shutdown()");
		// This closes the cursor from the latest refreshCallList.
		mFilteredCursor.close();
	}
	
	/**
	 * Returns instance of ICommLogCtrlEvents interface.
	 * Because this class implements above mentioned ICommLogCtrlEvents interface - returns this instance.
	 */
	@Override
	public ICommLogCtrlEvents getEvents(){
		return this;
	}

	
	/**
	 * Iterates all registered mObservers and execute their onLogListUpdated action.
	 */
    void fireOnLogListUpdated() {
	  notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
			@Override
			public void execute(ICommLogCtrlObserver mObservers) {
				mObservers.onLogListUpdated();
			}});
    }
    
	/**
	 *	Deletes all log items in call log.
	 */
	@Override
	public void deleteAllLog() {
		Log.d(LOG_TAG, "Delete all from call log");
		Cursor c = null;
		try{
			c = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[]{"_id"}, null, null, null);
			// No cursor: recordings are left untouched
			if(c == null)
				return;
			// Rows are deleted one _id at a time. The refresh and the observer notification happen
			// only if at least one row existed.
			if(c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
				}while(c.moveToNext());
				refreshCallList();
				fireOnLogListUpdated();
			}
			else
				Log.d(LOG_TAG, "Call log is empty");
		}
		catch(Exception e){
		}
		finally{
			if(c != null)
				c.close();
		}
		// This is reached even when the row loop threw, because the exception is swallowed, and
		// also when the log was already empty. Only a null cursor skips it.
		if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
		{
			RecordingUtils.deleteAllRecordings();
		}
	}
	
	/**
	 * Deletes specified item from call log.
	 * @param id - ID of call log to delete.
	 */
	@Override
	public void deleteLog(int id){
		Log.d(LOG_TAG, "OnDelete position: " + id);
		mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
		// Observers are notified even if no row had this id.
		refreshCallList();
		fireOnLogListUpdated();
		if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
		{
			RecordingUtils.deleteRecordingFileFromCallLog(id);
		}
	}

	/**
	 *	Deletes incoming call log items in call log.
	 */
	@Override
	public void deleteIncomingCallsLog() {
		Log.d(LOG_TAG, "Delete incoming calls log");
		Cursor cursor = null;
		try {
			cursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[]{"_id"}, "callstat=0", null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
						// Each row's recording is removed right after its row, and only while the
						// call recording feature is on.
						if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
						{
							RecordingUtils.deleteRecordingFileFromCallLog(id);
						}
					}while(cursor.moveToNext());
					refreshCallList();
					fireOnLogListUpdated();
				}
				else
					Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 *	Deletes outgoing call log items in call log.
	 */
	@Override
	public void deleteOutgoingCallsLog() {
		Log.d(LOG_TAG, "Delete outgoing calls log");
		Cursor cursor = null;
		try {
			cursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[]{"_id"}, "callstat=1", null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
						if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
						{
							RecordingUtils.deleteRecordingFileFromCallLog(id);
						}
					}while(cursor.moveToNext());
					refreshCallList();
					fireOnLogListUpdated();
				}
				else
					Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 *	Deletes missed call log items in call log.
	 */
	@Override
	public void deleteMissedCallsLog() {
		Log.d(LOG_TAG, "Delete missed calls log");
		Cursor cursor = null;
		try {
			cursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[]{"_id"}, "callstat=2", null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
						if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
						{
							RecordingUtils.deleteRecordingFileFromCallLog(id);
						}
					}while(cursor.moveToNext());
					refreshCallList();
					fireOnLogListUpdated();
				}
				else
					Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Updates 'NewLog' field of specified entry (with ID "id") in call log
	 * @param id - ID of entry to update in call log.
	 * @return integer - number of updated rows.
	 * Sets 'NewLog' field to 0 call with specified ID
	 */
	@Override
	public int markRead(int id) {
		ContentValues cv = new ContentValues();
		cv.put("newlog", 0);
		// The return value is 0 when no row has this id.
		int cc = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), cv, "_id=" + id, null);
		return cc;
	}
	
	/**
	 * Updates 'NewLog' field of all entries in call log.
	 * Sets 'NewLog' field to 0 of all call log entries.
	 * @return integer - number of updated rows.
	 */
	@Override
	public int markAllRead(){
		ContentValues cv = new ContentValues();
		cv.put("newlog", 0);
		// Only rows still marked new are updated, so the return value counts entries cleared by
		// this call.
		int cc = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), cv, "newlog=1", null);
		return cc;
	}
	
	/**
	 * Returns entry (on position int) from call log.
	 * @param position - position of entry in call log.
	 * @return CommLogDataObject	- Return requested item location in call log mapped to DataObject
	 */
	@Override
	public CommLogDataObject getCommLogItem(int position){
		// position indexes the filtered cursor, so it is relative to the current filter and is not
		// a row id.
		CommLogDataObject commLogDataObject = LocalCommLogConversion.getDataObject(mFilteredCursor, position);
		return commLogDataObject;
	}
	
	/**
	 * Return requested item location in call log mapped to DataObject
	 * @param id	Return requested item id in call log mapped to DataObject
	 * @return	Return requested item location in call log mapped to DataObject
	 */
	public CommLogDataObject getCommLogItemById(long id) {
		// The id is appended as a path segment to address a single row.
		Uri uri = Uri.withAppendedPath(CommLogColumns.getContentUri(), String.valueOf(id));
		Cursor mCursor = null;
		try {
			mCursor = mController.getContext().getContentResolver().query(uri, LocalCommLogConversion.DesiredColumns, null, null, null);
		} catch (Exception e) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
		// Retry with all columns when the fixed-projection query failed or returned null.
		if (mCursor == null) {
			mCursor = mController.getContext().getContentResolver().query(uri, null, null, null, null);
		}

		mCursor.moveToFirst();
		CommLogDataObject commLogDataObject = LocalCommLogConversion.getDataObject(mCursor);
		mCursor.close();
		return commLogDataObject;
	}
	
	/**
	 * Returns number of items in call log.
	 */
	@Override
	public int getListSize(){
		int ret = 0;
		// The size is 0 until a query has produced a cursor.
		if (mFilteredCursor != null){
			ret = mFilteredCursor.getCount();
		}
		return ret;
	}

	/**
	 * Sets contact id of all call log entries with the given number.
	 * @param number - number of call.
	 * @param contactID - contact id to save.
	 */
	@Override
	public void updateContactIdByPhoneNumber(String number, long contactID){
		ContentValues values = new ContentValues(1);
		values.put("commlog_contact_id", contactID);
			
		try{
			// String.valueOf turns a null number into the text "null", which matches only rows
			// holding that text.
			mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "number=?", new String[]{String.valueOf(number)});
		}
		catch (Exception ex){
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}
	}
	
	@Override
	public void updateContactNameById(String name, long contactID) {
		ContentValues values = new ContentValues(1);
		values.put("name", name);
			
		try{
			// A contactID of -1 sets the name to an empty string on rows with that id, ignoring
			// the given name. Ids below -1 change nothing.
			if (contactID > -1){
				mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "commlog_contact_id=\'" + contactID + "\'", null);
			}
			else if (contactID == -1){
				values = new ContentValues(1);
				values.put("name", "");
				mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "commlog_contact_id=\'" + contactID + "\'", null);
			}
		}
		catch (Exception ex){
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}
	}
	
	/**
	 * Sets contact id of all call log entries with the given number and name.
	 * @param name - name of call to change.
	 * @param number - number of call.
	 * @param id - contact id to save.
	 * @return number of updated rows, 0 on error.
	 */
	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String number, long id){
		Log.i(LOG_TAG, "updateContactIdByPhoneNumberAndName name: " + name + ", number: " + number + ", id: " + id );
		int update = 0;
		
		ContentValues values = new ContentValues(1);
		values.put("commlog_contact_id", id);
			
		try {
			// Both number and name must match exactly. The result is 0 when nothing matches or the
			// update throws.
			update = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "number=? AND name=?", new String[]{String.valueOf(number), String.valueOf(name)});
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}
		
		return update;
	}
	
	/**
	 * Get number of missed calls.
	 * @return Integer number of missed calls.
	 */
	@Override
	public int getMissedCallCount() {
		Cursor cursor = null;
		int MissedCallCount = 0;
		
		try {
			// newlog is summed over every row, and only missed calls are stored with 1, so this
			// counts unread missed calls. A failed query or a null cursor yields 0.
			cursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[] { "newlog" }, null, null, null);
		} catch (Exception e) {
		}
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MissedCallCount += cursor.getInt(cursor.getColumnIndex("newlog"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return MissedCallCount;
	}
	
	/**
	 * Updates the name of calls from log with the given number.
	 * @param number - number to search.
	 * @param cd - contact data to put into DB.
	 */
	@Override
	public int updateCommLog(final String number, final ContactData cd){
		ContentValues values = new ContentValues(1);
		values.put("name", cd.getDisplayName());
		int cnt = 0;
			
		try{
			cnt = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "number=?", new String[]{String.valueOf(number)});
		}
		
		catch (SQLiteDiskIOException sqlDiskException) {
			Log.w(LOG_TAG, "Exception while updating call info", sqlDiskException);
		}
		catch (SQLiteFullException sqlFullException) {
			Log.w(LOG_TAG, "Exception while updating call info", sqlFullException);
		}
		catch (SQLiteDatabaseCorruptException sqlCorruptException) {
			Log.w(LOG_TAG, "Exception while updating call info", sqlCorruptException);
		}
		return cnt;
		
	}
	
	/**
	 * Creates new log item in call log.
	 * @param log - log to create in DB.
	 */
	@Override
	public void createNewLog(ICommLog log){
		if (log.validateCallLog()) {
			Cursor cur = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[] { "_id" }, null, null, null);
			// The new id is one above the largest existing _id, or 1 on an empty log; ids 3, 7 and
			// 5 give 8. It must be set before addOneLogToDB, which copies it into the row, and the
			// recording rename below uses the same id.
			int maxId = 0;
			int idColumn = cur.getColumnIndex("_id");
			while (cur.moveToNext()) {
				int id = cur.getInt(idColumn);
				if (id > maxId)
					maxId = id;
			}
			// Create room for new id
			log.setId(maxId + 1);
			
			cur.close();
			ContentValues cv = new ContentValues();
			addOneLogToDB(log, cv);
			// DataBase Operation
			mController.getContext().getContentResolver().insert(CommLogColumns.getContentUri(), cv);		
			if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCallRecording))
			{ 
				//Stop recording
				mCallManager.stopCallRecording();
				// Milliseconds are rounded to whole seconds, so 1234567 ms becomes 1235.
				int callLogTime = (int) Math.round((log.getTime().getTime()) / 1000.0);
				int callLogId = log.getId();
				//Save recording with appropriate filename
				RecordingUtils.renameTempRecordingFile(callLogTime, callLogId);
				//Also try timestamps up to 3 seconds around the call log time
				RecordingUtils.renameTempRecordingFile(callLogTime - 1, callLogId);
				RecordingUtils.renameTempRecordingFile(callLogTime + 1, callLogId);
				RecordingUtils.renameTempRecordingFile(callLogTime - 2, callLogId);
				RecordingUtils.renameTempRecordingFile(callLogTime + 2, callLogId);
				RecordingUtils.renameTempRecordingFile(callLogTime - 3, callLogId);
				RecordingUtils.renameTempRecordingFile(callLogTime + 3, callLogId);
			}
			refreshCallList();
		}
	}
	
	/**
	 * Filters call log by provided type.
	 * @param callLogFilterType - ALL, IN, OUT or MISSED call logs.
	 */
	@Override
	public void setCallLogFilterType(ECallLogFilterType callLogFilterType){
		mCallLogFilterType = callLogFilterType;
		// The list is queried again at once, so the cursor reflects the new filter before this
		// returns.
		refreshCallList();
	}
	
	/**
	 * Gets filter type of current call log.
	 * @return ECallLogFilterType enum - ALL, IN, OUT or MISSED.
	 */
	@Override
	public ECallLogFilterType getCallLogFilterType(){
		return mCallLogFilterType;
	}
	
	@Override
	public void refreshCallList() {
		// The previous cursor is closed before being replaced, so positions from getCommLogItem
		// hold only for the cursor from the latest refresh.
		if(mFilteredCursor != null && !mFilteredCursor.isClosed())
			mFilteredCursor.close();
		
		if(mCallLogFilterType == ECallLogFilterType.eAll){
			try {
				// If the query with the fixed projection throws or returns null, it is repeated
				// with all columns. The conversion reads columns by name, so either cursor serves.
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns, null, null, null);
			} catch (Exception e) {
				if (mFilteredCursor != null)
					mFilteredCursor.close();
				mFilteredCursor = null;
			}
			if (mFilteredCursor == null)
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null, null, null, null);
		}
		else if(mCallLogFilterType == ECallLogFilterType.eIn){
			try {
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns,
						"callstat=0", null,null);
			} catch (Exception e) {
				if (mFilteredCursor != null)
					mFilteredCursor.close();
				mFilteredCursor = null;
			}
			if (mFilteredCursor == null)
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null,
						"callstat=0", null, null);
		}
		else if(mCallLogFilterType == ECallLogFilterType.eOut){
			try {
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns,
						"callstat=1", null, null);
			} catch (Exception e) {
				if (mFilteredCursor != null)
					mFilteredCursor.close();
				mFilteredCursor = null;
			}
			
			if (mFilteredCursor == null)
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null,
						"callstat=1", null, null);
		}
		else if(mCallLogFilterType == ECallLogFilterType.eMissed){
			try {
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns,
						"callstat=2", null, null);
			} catch (Exception e) {
				if (mFilteredCursor != null)
					mFilteredCursor.close();
				mFilteredCursor = null;
			}
			
			if (mFilteredCursor == null)
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null,
						"callstat=2", null, null);
		}
		else{
			try {
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns, null, null, null);
			} catch (Exception e) {
				if (mFilteredCursor != null)
					mFilteredCursor.close();
				mFilteredCursor = null;
			}
			if (mFilteredCursor == null)
				mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null, null, null, null);
		}
	}
	
	/**
	 * Adds one log item into database.
	 * @param log - log to insert into DB.
	 * @param cv - ContentValue used to sort log into DB.
	 */
	private void addOneLogToDB(final ICommLog log, ContentValues cv) {

		cv.put("account", log.getAccountNickname());
		// The contact id is looked up by remote extension when the entry is written.
		cv.put("commlog_contact_id", 
				((IContactsCtrlEvents)mController.getContactsCtrl().getEvents()).getContactID(log.getRemoteExtension()));
		// Fall back to the extension when there is no remote name
		cv.put("name", !"".equals(log.getRemoteName()) ? log.getRemoteName() : log.getRemoteExtension());
		cv.put("number", log.getRemoteExtension());
		// New entries always store action 3 and transfer 4.
		cv.put("action", 3);
		cv.put("transfer", 4);
		cv.put("_id", log.getId());
		
		int status = 0;
		// callstat stores 0 for incoming, 1 for outgoing and 2 for missed, the values the eIn,
		// eOut and eMissed filters and the delete methods select. Direction 0 is stored as
		// outgoing, and the missed check runs only for other directions, so an outgoing call is
		// never stored as missed.
		if (log.getDirection() == 0){
			status = 1;
		}else if (log.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED)) {
			status = 2; // missed
		} 
		cv.put("callstat", status);
		// Only missed calls start with newlog 1, and markRead or markAllRead later set it to 0.
		if (status == 2) {
			cv.put("newlog", 1); // missed call is new
		} else {
			cv.put("newlog", 0); // other calls are not new
		}
		Date date = log.getTime();

		// dtime holds milliseconds since the epoch, while recordings are matched on seconds.
		cv.put("dtime", date.getTime());
		cv.put("duration", log.getCallDuration());
	}
	
	/**
	 * This enum describes types of call log filters.
	 */
	public enum ECallLogFilterType {
		eAll,		//	No filter
		eIn,		//	Incoming calls
		eOut,		//	Outgoing calls
		eMissed		//	Missed calls
	}

}
