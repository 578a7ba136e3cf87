package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call log kept on the device, in the CommLogProvider table. Contact ids stored with an entry:
 * above 0 a local contact, -1 none, -3 a Genband friend, -4 an LDAP contact, -5 an XMPP buddy.
 * callstat holds 0 for incoming, 1 for outgoing and 2 for missed calls.
 */
public class LocalCallLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents {
	
	private static final String LOG_TAG = "LocalCallLogController";
	private ECallLogFilterType mCallLogFilterType;
	private Cursor mFilteredCursor;
	private CallLogDataObject mCallLogDataObject;
	private int mPositionForScreen;
	// Numbers called from contacts that are not local contacts (LDAP), with their contact type.
	private Map<String, ContactFullInfo.ContactFullInfoType> mContactTypes = new HashMap<String, ContactFullInfo.ContactFullInfoType>();
	
	private IController mController;

	/**
	 *	Public ctor
	 */
	public LocalCallLogController(IController mController){
		this.mController = mController;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// mController must be set before the filter call below, which runs refreshCallList and
		// queries through it.
		mController = controller;
		setCallLogFilterType(ECallLogFilterType.ALL);
	}

	@Override
	public void onReadyCtrl() {
	}

	/**
	 * Closes cursor
	 */
	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "onDestroyCtrl()");
		// This closes the cursor from the latest refreshCallList.
		if (mFilteredCursor != null)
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

    void fireOnMissedCallListUpdated() {
    	final int count = getMissedCallCount();
    	notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
    		@Override
    		public void execute(ICommLogCtrlObserver mObservers) {
    			mObservers.onMissedCallListUpdated(count);
    		}});
    }

    private ISettingsCtrlActions getSettings() {
    	return mController.getSettingsCtrl().getEvents();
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
				fireOnMissedCallListUpdated();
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
		if(getSettings().getBool(ESetting.FeatureCallRecording))
		{
			RecordingUtils.deleteAllRecordings();
		}
	}
	
	/**
	 * Deletes specified item from call log, with its recording.
	 * @param id - ID of call log to delete.
	 * @param recordingFile - recording of that call, may be empty.
	 * @param callType - callstat of the entry; deleting a missed call changes the missed count.
	 */
	@Override
	public void deleteLog(int id, String recordingFile, int callType){
		Log.d(LOG_TAG, "OnDelete id: " + id);
		mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=" + id, null);
		// Observers are notified even if no row had this id.
		refreshCallList();
		fireOnLogListUpdated();
		if (callType == 2)
			fireOnMissedCallListUpdated();
		if(getSettings().getBool(ESetting.FeatureCallRecording))
		{
			deleteRecordingFile(id, recordingFile);
		}
	}

	/**
	 * Deletes the recording of a call and clears it from the entry.
	 * @return true when the file was deleted.
	 */
	@Override
	public boolean deleteRecordingFile(int id, String recordingFile) {
		if (TextUtils.isEmpty(recordingFile))
			return false;
		String path = RecordingUtils.getAbsolutePath(recordingFile);
		boolean deleted = path != null && new File(path).delete();
		ContentValues cv = new ContentValues();
		cv.put(CommLogColumns.RECORDING, "");
		mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), cv, "_id=?", new String[]{String.valueOf(id)});
		refreshCallList();
		return deleted;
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
						if(getSettings().getBool(ESetting.FeatureCallRecording))
						{
							RecordingUtils.deleteRecordingFileFromCallLog(id);
						}
					}while(cursor.moveToNext());
					refreshCallList();
					fireOnLogListUpdated();
					fireOnMissedCallListUpdated();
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

	/** Deletes the incoming calls (callstat 0) from the call log. */
	@Override
	public void deleteIncomingCallsLog() {
		deleteCallsLog(0);
	}

	/** Deletes the outgoing calls (callstat 1) from the call log. */
	@Override
	public void deleteOutgoingCallsLog() {
		deleteCallsLog(1);
	}

	private void deleteCallsLog(int callStat) {
		Log.d(LOG_TAG, "Delete calls log, callstat " + callStat);
		Cursor cursor = null;
		try {
			cursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), new String[]{"_id"}, "callstat=?", new String[]{String.valueOf(callStat)}, null);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					mController.getContext().getContentResolver().delete(CommLogColumns.getContentUri(), "_id=?", new String[]{String.valueOf(id)});
					if(getSettings().getBool(ESetting.FeatureCallRecording))
						RecordingUtils.deleteRecordingFileFromCallLog(id);
				} while(cursor.moveToNext());
				refreshCallList();
				fireOnLogListUpdated();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception while deleting calls log", e);
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Sets 'NewLog' field to 0 of the entry with the given id.
	 * @return integer - number of updated rows.
	 */
	@Override
	public int markRead(int id) {
		ContentValues cv = new ContentValues();
		cv.put("newlog", 0);
		return mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), cv, "_id=?", new String[]{String.valueOf(id)});
	}

	/** Sets the contact id of all call log entries with the given number. */
	@Override
	public void updateContactIdByPhoneNumber(String number, long contactId) {
		ContentValues values = new ContentValues(1);
		values.put("commlog_contact_id", contactId);
		try {
			mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "number=?", new String[]{String.valueOf(number)});
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}
	}

	/** Sets the contact's display name on the call log entries with the given number. */
	@Override
	public int updateCommLog(String number, ContactData contactData) {
		ContentValues values = new ContentValues(1);
		values.put("name", contactData.getDisplayName());
		try {
			return mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "number=?", new String[]{String.valueOf(number)});
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info", ex);
			return 0;
		}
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
		if (cc > 0)
			fireOnMissedCallListUpdated();
		return cc;
	}
	
	/**
	 * Returns entry (on position int) from call log.
	 * @param position - position of entry in call log.
	 * @return CallLogDataObject	- Return requested item location in call log mapped to DataObject,
	 * null when the position is outside the current list
	 */
	@Override
	public CallLogDataObject getCommLogItem(int position){
		// position indexes the filtered cursor, so it is relative to the current filter and is not
		// a row id.
		if (mFilteredCursor == null || mFilteredCursor.isClosed() || position < 0 || position >= mFilteredCursor.getCount())
			return null;
		return LocalCommLogConversion.getDataObject(mFilteredCursor, position);
	}

	@Override
	public CallLogDataObject getCommLogDataObject() {
		return mCallLogDataObject;
	}

	@Override
	public void setCommLogDataObject(CallLogDataObject callLogData) {
		mCallLogDataObject = callLogData;
	}

	@Override
	public void setPositionForScreen(int positionForScreen) {
		mPositionForScreen = positionForScreen;
		mCallLogDataObject = getCommLogItem(positionForScreen);
	}

	/**
	 * @return the newest missed call, or null when there is none.
	 */
	@Override
	public CallLogDataObject getLastMissedCall() {
		Cursor c = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns,
				"callstat=?", new String[]{"2"}, CommLogColumns.DEFAULT_SORT_ORDER);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? LocalCommLogConversion.getDataObject(c) : null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Returns number of items in call log.
	 */
	@Override
	public int getListSize(){
		int ret = 0;
		// The size is 0 until a query has produced a cursor.
		if (mFilteredCursor != null && !mFilteredCursor.isClosed()){
			ret = mFilteredCursor.getCount();
		}
		return ret;
	}

	/**
	 * @return the number with "@host": the remote host, else the domain of the account used.
	 */
	@Override
	public String getNumberWithDomain(CallLogDataObject callLogData) {
		String number = callLogData.getNumber();
		if (number == null || number.contains("@"))
			return number;
		String host = !TextUtils.isEmpty(callLogData.getRemoteHost()) ? callLogData.getRemoteHost() : callLogData.getAccountDomain();
		return TextUtils.isEmpty(host) ? number : number + "@" + host;
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject callLogData) {
		String number = callLogData.getNumber();
		int at = number == null ? -1 : number.indexOf("@");
		return at > 0 ? number.substring(0, at) : number;
	}

	@Override
	public void addContactTypeForNumber(String phoneNumber, ContactFullInfo.ContactFullInfoType contactInfo) {
		mContactTypes.put(phoneNumber, contactInfo);
	}

	/**
	 * @return local contacts whose phone numbers match the entry's number.
	 */
	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogData) {
		ArrayList<ContactIDPhoneNumberPair> result = new ArrayList<ContactIDPhoneNumberPair>();
		String number = getNumberWithoutDomain(callLogData);
		if (TextUtils.isEmpty(number))
			return result;
		int id = mController.getContactsCtrl().getEvents().getContactID(number);
		if (id > 0)
			result.add(new ContactIDPhoneNumberPair(id, number));
		return result;
	}

	/**
	 * @return Genband friends of the entry's account that have the entry's number.
	 */
	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogData) {
		List<GenbandContactDataObject> result = null;
		if (getSettings().genbandEnabled())
			result = Controllers.get().genbandContact.getContactByAddressAndPhone(callLogData.getNumber(), callLogData.getAccount());
		return result != null ? result : new ArrayList<GenbandContactDataObject>();
	}

	/**
	 * @return the XMPP buddy whose address is the entry's number.
	 */
	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogData) {
		ArrayList<XmppBuddy> result = new ArrayList<XmppBuddy>();
		Buddy buddy = Controllers.get().buddy.getBuddy(getNumberWithDomain(callLogData), null);
		if (buddy instanceof XmppBuddy)
			result.add((XmppBuddy)buddy);
		return result;
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contacts, CallLogDataObject callLogData) {
		return updateContact(callLogData.getNumber(), contacts.get(0).id, null);
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> contacts, CallLogDataObject callLogData) {
		return updateContact(callLogData.getNumber(), -3, contacts.get(0).getName());
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject callLogData) {
		return updateContact(callLogData.getNumber(), -5, null);
	}

	/**
	 * Sets the contact id (and Genband key) of the entries with the number, where it differs.
	 * @return number of updated rows
	 */
	private int updateContact(String number, long contactId, String genbandKey) {
		ContentValues values = new ContentValues(2);
		values.put(CommLogColumns.COMMLOGS_CONTACT_ID, contactId);
		String where = "number=? AND " + CommLogColumns.COMMLOGS_CONTACT_ID + "<>?";
		if (genbandKey != null) {
			values.put(CommLogColumns.GENBAND_KEY, genbandKey);
			where = "number=? AND (" + CommLogColumns.COMMLOGS_CONTACT_ID + "<>? OR " + CommLogColumns.GENBAND_KEY + " IS NOT ?)";
			return mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, where,
					new String[]{String.valueOf(number), String.valueOf(contactId), genbandKey});
		}
		return mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, where,
				new String[]{String.valueOf(number), String.valueOf(contactId)});
	}

	/**
	 * Sets the number type of the entries of a contact id, where it differs.
	 * @return number of updated rows
	 */
	@Override
	public int updateNumberType(String numberType, int contactId) {
		ContentValues values = new ContentValues(1);
		values.put(CommLogColumns.NUMBER_TYPE, numberType);
		return mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values,
				CommLogColumns.COMMLOGS_CONTACT_ID + "=? AND " + CommLogColumns.NUMBER_TYPE + " IS NOT ?", new String[]{String.valueOf(contactId), numberType});
	}
	
	@Override
	public int updateContactNameById(String name, long contactID) {
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		int cnt = 0;
			
		try{
			// A contactID of -1 sets the name to an empty string on rows with that id, ignoring
			// the given name. Ids below -1 change nothing.
			if (contactID > -1){
				cnt = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "commlog_contact_id=\'" + contactID + "\'", null);
			}
			else if (contactID == -1){
				values = new ContentValues(1);
				values.put("name", "");
				cnt = mController.getContext().getContentResolver().update(CommLogColumns.getContentUri(), values, "commlog_contact_id=\'" + contactID + "\' AND name<>''", null);
			}
		}
		catch (Exception ex){
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}
		return cnt;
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
			if(getSettings().getBool(ESetting.FeatureCallRecording))
			{ 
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
				if (RecordingUtils.recordingFileExistsFromCallLog(callLogId))
					cv.put(CommLogColumns.RECORDING, new File(RecordingUtils.recordingFilePathFromCallLog(callLogId)).getName());
			}
			// DataBase Operation
			mController.getContext().getContentResolver().insert(CommLogColumns.getContentUri(), cv);		
			refreshCallList();
			if (cv.getAsInteger("callstat") == 2)
				fireOnMissedCallListUpdated();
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
		
		String selection = mCallLogFilterType == ECallLogFilterType.MISSED ? "callstat=2"
				: mCallLogFilterType == ECallLogFilterType.IN ? "callstat=0"
				: mCallLogFilterType == ECallLogFilterType.OUT ? "callstat=1" : null;
		try {
			// If the query with the fixed projection throws or returns null, it is repeated
			// with all columns. The conversion reads columns by name, so either cursor serves.
			mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), LocalCommLogConversion.DesiredColumns, selection, null, null);
		} catch (Exception e) {
			if (mFilteredCursor != null)
				mFilteredCursor.close();
			mFilteredCursor = null;
		}
		if (mFilteredCursor == null)
			mFilteredCursor = mController.getContext().getContentResolver().query(CommLogColumns.getContentUri(), null, selection, null, null);
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
			@Override
			public void execute(ICommLogCtrlObserver mObservers) {
				mObservers.onCallLogCursorRefreshed();
			}});
	}
	
	/**
	 * Adds one log item into database.
	 * @param log - log to insert into DB.
	 * @param cv - ContentValue used to sort log into DB.
	 */
	private void addOneLogToDB(final ICommLog log, ContentValues cv) {

		cv.put("account", log.getAccountNickname());
		Account account = mController.getAccountsCtrl().getEvents().getAccount(log.getAccountNickname());
		cv.put(CommLogColumns.ACCOUNT_USERNAME, account != null ? account.getStr(EAccSetting.UserName) : "");
		cv.put(CommLogColumns.ACCOUNT_DOMAIN, account != null ? account.getStr(EAccSetting.Domain) : "");
		// The contact id is looked up by remote extension when the entry is written. A number
		// called from an LDAP contact is marked -4.
		ContactFullInfo.ContactFullInfoType type = mContactTypes.remove(log.getRemoteExtension());
		cv.put("commlog_contact_id", type == ContactFullInfo.ContactFullInfoType.LDAP ? -4 :
				mController.getContactsCtrl().getEvents().getContactID(log.getRemoteExtension()));
		// Fall back to the extension when there is no remote name
		cv.put("name", !TextUtils.isEmpty(log.getRemoteName()) ? log.getRemoteName() : log.getRemoteExtension());
		cv.put(CommLogColumns.REMOTE_NAME, log.getRemoteName() != null ? log.getRemoteName() : "");
		cv.put("number", log.getRemoteExtension());
		cv.put(CommLogColumns.REMOTE_HOST, log.getRemoteHost() != null ? log.getRemoteHost() : "");
		cv.put(CommLogColumns.FORWARDED_TO, log.getForwardedTo() != null ? log.getForwardedTo() : "");
		// New entries always store action 3 and transfer 4.
		cv.put("action", 3);
		cv.put("transfer", 4);
		cv.put("_id", log.getId());
		
		int status = 0;
		// callstat stores 0 for incoming, 1 for outgoing and 2 for missed, the values the MISSED
		// filter and the delete methods select.
		if (log.getDirection() == ICommLog.DIRECTION_OUTGOING){
			status = 1;
		}else if (log.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED)) {
			status = 2; // missed
		} 
		cv.put("callstat", status);
		// Only missed calls start with newlog 1, and markAllRead later sets it to 0.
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
		ALL,		//	No filter
		IN,			//	Incoming calls
		OUT,		//	Outgoing calls
		MISSED		//	Missed calls
	}

}
