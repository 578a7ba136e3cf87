/*
 * Keeps an in-memory copy of a call log fetched from a server and serves it through the same
 * events interface as the device log. reload runs one background load at a time. A request that
 * arrives during a load only sets a flag, and the main-thread completion step then starts one more
 * load. mAll holds every entry and mFiltered is rebuilt from it by applyFilter whenever the
 * entries or the filter change; every read and write of both lists holds the object's lock. Number
 * formatting and contact lookups are handed to the local controller, and contact updates do
 * nothing here.
 */
package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import com.lanvino.common.controller.contact.local.data.ContactData;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The enterprise call log kept on the BroadWorks server (used when BroadWorks and its call log
 * setting are on). The entries are loaded from the Xsi server into memory; a new call or a
 * refresh loads them again. Deleting only hides entries until the next load. Contact matching is
 * the same as for the local log.
 */
public class BroadWorksCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents {

	private static final String LOG_TAG = "BroadWorksCommLogController";

	/**
	 * Replaced in onStartCtrl; reload reads the settings controller through it each time a load
	 * starts.
	 */
	private IController mController;
	/**
	 * Every loaded entry, newest first after a load; deletes remove entries here and then re-run
	 * the filter.
	 */
	private final List<CallLogDataObject> mAll = new ArrayList<CallLogDataObject>();
	/**
	 * Derived from mAll by applyFilter and replaced with a new list each time, never edited in
	 * place; positions given to getCommLogItem index this list.
	 */
	private List<CallLogDataObject> mFiltered = new ArrayList<CallLogDataObject>();
	private LocalCallLogController.ECallLogFilterType mFilterType = LocalCallLogController.ECallLogFilterType.ALL;
	/**
	 * The entry chosen for a screen, set directly or by position; it is not cleared when the lists
	 * change.
	 */
	private CallLogDataObject mCallLogDataObject;
	/**
	 * Non-null only from the start of a load until its main-thread completion step, so it also
	 * serves as the running-load flag that reload checks.
	 */
	private Thread mLoadingThread;
	/**
	 * Set when reload is called during a load; the completion step clears it and starts one more
	 * load, so several requests in that window collapse into one.
	 */
	private boolean mReloadPending;

	public BroadWorksCommLogController(IController controller) {
		mController = controller;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		// Only a load still in flight has a thread to interrupt.
		if (mLoadingThread != null)
			mLoadingThread.interrupt();
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	/**
	 * The device log controller, used for number formatting and contact matching so both logs give
	 * the same results.
	 */
	private ICommLogCtrlEvents local() {
		return Controllers.get().localCommLog;
	}

	private void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onLogListUpdated();
			}
		});
	}

	/** Loads the log from the server in the background; observers hear when it is in. */
	private synchronized void reload() {
		// A load is already running, so the request is recorded instead of starting a second
		// thread.
		if (mLoadingThread != null) {
			mReloadPending = true;
			return;
		}
		// Settings are fetched on the calling thread, but the account values are read inside the
		// thread when it runs.
		final ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		mLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Account account = settings.getBroadWorksAccount();
					// Blocking network call on the background thread; the credentials and server
					// address come from the BroadWorks account and the global settings at load
					// time.
					List<CallLogDataObject> logs = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadCallLogs(
							account.getStr(EAccSetting.BwUserName), account.getStr(EAccSetting.Domain),
							account.getStr(EAccSetting.BwPassword), settings.getStr(ESetting.BroadWorksXsiServer)));
					// Sorts by time descending: b is compared before a, so an entry at 2000 comes
					// ahead of one at 1000.
					Collections.sort(logs, new java.util.Comparator<CallLogDataObject>() {
						@Override
						public int compare(CallLogDataObject a, CallLogDataObject b) {
							return Long.compare(b.getTime(), a.getTime());
						}
					});
					// The new entries replace mAll under the lock, so readers never see a
					// half-filled list; a failed load leaves the previous entries in place.
					synchronized (BroadWorksCommLogController.this) {
						mAll.clear();
						mAll.addAll(logs);
						applyFilter();
					}
				} catch (BroadWorksException e) {
					// On a failed load the error is only logged; the completion step below still
					// runs and observers are still notified.
					Log.e(LOG_TAG, "Loading the BroadWorks call log failed: " + e.getMessage());
				}
				// Completion runs on the main thread, so clearing mLoadingThread, the follow-up
				// load and the observer callback all happen there.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						synchronized (BroadWorksCommLogController.this) {
							mLoadingThread = null;
							// The lock is still held when reload is called again, which works
							// because Java monitors are reentrant and reload locks the same
							// object.
							if (mReloadPending) {
								mReloadPending = false;
								reload();
							}
						}
						// Fired outside the lock, after any follow-up load has been started.
						fireOnLogListUpdated();
					}
				});
			}
		}, LOG_TAG);
		mLoadingThread.start();
	}

	private synchronized void applyFilter() {
		List<CallLogDataObject> filtered = new ArrayList<CallLogDataObject>();
		// Maps the filter to a call status by ordinal minus one: IN (1) gives 0, OUT (2) gives 1
		// and MISSED (3) gives 2, so this depends on the enum order ALL, IN, OUT, MISSED.
		for (CallLogDataObject log : mAll)
			if (mFilterType == LocalCallLogController.ECallLogFilterType.ALL
					|| log.getCallStatus() == mFilterType.ordinal() - 1)	// IN 0, OUT 1, MISSED 2
				filtered.add(log);
		mFiltered = filtered;
	}

	@Override
	public void createNewLog(ICommLog log) {
		// The given entry is ignored; the whole log is loaded again from the server instead.
		reload();
	}

	@Override
	public void refreshCallList() {
		reload();
	}

	@Override
	public synchronized void deleteAllLog() {
		// Only the in-memory copy is cleared; the next reload brings the server entries back.
		mAll.clear();
		applyFilter();
		fireOnLogListUpdated();
	}

	@Override
	public synchronized void deleteLog(int id, String recordingFile, int callType) {
		// remove(i--) steps the index back so the entry that shifts into slot i is checked too;
		// with two entries of id 5 at positions 0 and 1, both are removed.
		for (int i = 0; i < mAll.size(); i++)
			if (mAll.get(i).getId() == id)
				mAll.remove(i--);
		applyFilter();
		fireOnLogListUpdated();
	}

	@Override
	public synchronized void deleteMissedCallsLog() {
		// Call status 2 marks a missed call, the same value applyFilter uses for MISSED.
		for (int i = 0; i < mAll.size(); i++)
			if (mAll.get(i).getCallStatus() == 2)
				mAll.remove(i--);
		applyFilter();
		fireOnLogListUpdated();
	}

	@Override
	public synchronized void deleteIncomingCallsLog() {
		for (int i = 0; i < mAll.size(); i++)
			if (mAll.get(i).getCallStatus() == 0)
				mAll.remove(i--);
		applyFilter();
		fireOnLogListUpdated();
	}

	@Override
	public synchronized void deleteOutgoingCallsLog() {
		for (int i = 0; i < mAll.size(); i++)
			if (mAll.get(i).getCallStatus() == 1)
				mAll.remove(i--);
		applyFilter();
		fireOnLogListUpdated();
	}

	/** The server log has no unread state. */
	@Override
	public int markRead(int id) {
		return 0;
	}

	/** The server log keeps no contact ids. */
	@Override
	public void updateContactIdByPhoneNumber(String number, long contactId) {
	}

	/** The server log keeps the names the server gives. */
	@Override
	public int updateCommLog(String number, ContactData contactData) {
		return 0;
	}

	/** The server keeps no recordings. */
	@Override
	public boolean deleteRecordingFile(int id, String recordingFile) {
		return false;
	}

	/** The server log has no unread state. */
	@Override
	public int markAllRead() {
		return 0;
	}

	/**
	 * Always 0, and this class never fires onMissedCallListUpdated, so no missed-call count comes
	 * from the server log.
	 */
	@Override
	public int getMissedCallCount() {
		return 0;
	}

	@Override
	public synchronized void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {
		mFilterType = callLogFilterType;
		// Re-filters the loaded entries without another server request.
		applyFilter();
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType() {
		return mFilterType;
	}

	@Override
	public synchronized CallLogDataObject getCommLogItem(int position) {
		// Out-of-range positions, including stale ones after the list has shrunk, give null rather
		// than an exception.
		return position >= 0 && position < mFiltered.size() ? mFiltered.get(position) : null;
	}

	@Override
	public synchronized int getListSize() {
		return mFiltered.size();
	}

	@Override
	public synchronized CallLogDataObject getLastMissedCall() {
		// mAll is newest first after a load and deletes keep its order, so the first missed entry
		// found is the most recent one.
		for (CallLogDataObject log : mAll)
			if (log.getCallStatus() == 2)
				return log;
		return null;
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
		// Resolved against the filtered list at the moment of the call; null when the position is
		// out of range.
		mCallLogDataObject = getCommLogItem(positionForScreen);
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject callLogData) {
		return local().getNumberWithDomain(callLogData);
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject callLogData) {
		return local().getNumberWithoutDomain(callLogData);
	}

	@Override
	public void addContactTypeForNumber(String phoneNumber, ContactFullInfo.ContactFullInfoType contactInfo) {
		local().addContactTypeForNumber(phoneNumber, contactInfo);
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogData) {
		return local().checkGenericOnly(callLogData);
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogData) {
		return local().checkGenbandOnly(callLogData);
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogData) {
		return local().checkXMPPBuddiesOnly(callLogData);
	}

	// The server entries carry no contact data to update.

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contacts, CallLogDataObject callLogData) {
		return 0;
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> contacts, CallLogDataObject callLogData) {
		return 0;
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject callLogData) {
		return 0;
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String number, long contactId) {
		return 0;
	}

	@Override
	public int updateContactNameById(String contactName, long contactId) {
		return 0;
	}

	@Override
	public int updateNumberType(String numberType, int contactId) {
		return 0;
	}
}
