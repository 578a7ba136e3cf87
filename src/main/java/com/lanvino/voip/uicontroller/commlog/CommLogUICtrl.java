/*
 * Connects the comm log screens to the comm log controller. get keeps one shared instance per UI
 * controller; that instance attaches itself as observer of the local comm log controller, forwards
 * list queries and edits to that controller's events, and relays list updates to UI observers as
 * onLogListUpdated. When a contact is added, a ContactsSync worker walks the contact's phone
 * numbers, updates matching logs and posts SYNC_FINISHED to a handler, which fires the list update
 * on the handler's thread. The constructor also saves the current time and the last user into
 * settings.
 */
package com.lanvino.voip.uicontroller.commlog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;

import com.lanvino.common.controller.Controllers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The Class CommLogUICtrl.
 * 
 * This class is responsible for all comm log processing.
 * It updates contact's data stored in log.
 * 
 */
public class CommLogUICtrl extends SpecUICtrl<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState>
						   implements ICommLogCtrlObserver,
									  ICommLogUICtrlEvents,
									  IContactsUICtrlObserver,IPhoneUIObserver {
	
	private static final String LOG_TAG = "CommLogUICtrl";
	/**
	 * Message code that ContactsSync sends to mHandler after updating at least one log.
	 */
	public static final int SYNC_FINISHED = 100;
	
	// The real controller.
	private IController mController;
	/**
	 * Same object as mController, kept with its generic base type.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	// UI controller. For all UI controller interactions.
	private IUIController mUic;
	// Settings controller. To make life easier.
	private ISettingsCtrlActions mSettingsCtrl;
	// Last user.
	private String mLastUser;
	// Stored timestamp
	private long mTimeStamp;
	
	/**
	 * Set and observed only when isLocalCommLog returns true in the constructor; methods that skip
	 * that check call this field directly.
	 */
	private ICommLogCtrlEvents mCommLogCtrlEvents;
	private ICommLogCtrlEvents mBroadWorksCommLogCtrlEvents;
	
	/**
	 * Created with no looper argument, so it is bound to the thread that constructs this
	 * controller, and fireOnLogListUpdated for a finished sync runs there rather than on the
	 * worker thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == SYNC_FINISHED) {
				Log.i(LOG_TAG, "Contacts synchronization finished!");
				// contacts were added, and call list should be updated
				fireOnLogListUpdated();
			}
		}
	};


	/**
	 * Instantiates a new comm log ui ctrl.
	 * 
	 * @param a_uic
	 *            the current UI controller.
	 * @param a_ctrl
	 *            the current Real controller.
	 */
	private static CommLogUICtrl smCommLogUiCtrl;

	/**
	 * The comm log UI controller of the tab activity for the given UI controller hub, made on
	 * first use over the application's controller.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized CommLogUICtrl get(IUIController a_uic) {
		// A new instance replaces the cached one whenever a different UI controller is passed; the
		// old one is first detached from the observables of both comm log controllers.
		if (smCommLogUiCtrl == null || smCommLogUiCtrl.mUic != a_uic) {
			if (smCommLogUiCtrl != null) {
				smCommLogUiCtrl.mController.getLocalCommLogCtrl().getObservable().detachObserver(smCommLogUiCtrl);
				smCommLogUiCtrl.mController.getBroadWorksCommLogCtrl().getObservable().detachObserver(smCommLogUiCtrl);
			}
			// The real controller comes from Controllers.get().base, cast unchecked to the
			// expected base type.
			smCommLogUiCtrl = new CommLogUICtrl(a_uic,
					(IRealCtrlBase<IControllerObserver, IController>) Controllers.get().base);
		}
		return smCommLogUiCtrl;
	}

	public CommLogUICtrl(IUIController a_uic,
			IRealCtrlBase<IControllerObserver, IController> a_ctrl) {
		mState = ECommLogUIState.eMainScreen;
		mUic = a_uic;
		mCtrl = a_ctrl;
		mController = (IController) mCtrl;
		mSettingsCtrl = mController.getSettingsCtrl()
				.getEvents();
		// These reads pick up the stored timestamp and last user; checkUser then replaces the
		// timestamp.
		mTimeStamp = mSettingsCtrl
				.getLong(ESetting.TimeStamp);
		mLastUser = mSettingsCtrl
				.getStr(ESetting.LastUser);
		// The phone and contacts UI controller classes are listed as dependencies for the base
		// class.
		mDependentUics = new Class[] { 
				PhoneUICtrl.class, 
				ContactsUICtrl.class,
				};
		
		checkUser();
		
		// Exactly one comm log controller is attached to, so list updates arrive from that one
		// only.
		if(isLocalCommLog()) {
			mCommLogCtrlEvents = mController.getLocalCommLogCtrl().getEvents();
			mController.getLocalCommLogCtrl().getObservable().attachObserver(this);
		} else {	
			mBroadWorksCommLogCtrlEvents = mController.getBroadWorksCommLogCtrl().getEvents();
			mController.getBroadWorksCommLogCtrl().getObservable().attachObserver(this);
		}
	}

	// ###############################################
	// Room for controller events
	// ###############################################
	
	void fireOnLogListUpdated() {
		// Each registered observer gets onLogListUpdated through notifyObserver.
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override
			public void execute(ICommLogUICtrlObserver a_observer) {
				a_observer.onLogListUpdated();
			}
		});
	}

	// ###############################################
	// Certain methods for interactions between the UI controller and controller
	// ###############################################


	private void checkUser() {		
		Log.i(LOG_TAG, "OnRCCreated. CommLogRequest, Timestamp is "
				+ mTimeStamp);
		// Store the current time and the last user.
		Date date = new Date();
		// The stored timestamp becomes the current time in milliseconds; LastUser is written back
		// with the value read in the constructor, unchanged.
		mTimeStamp = date.getTime();
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl
				.startUpdateTransaction();
		transaction.set(ESetting.TimeStamp, mTimeStamp);
		transaction.set(ESetting.LastUser, mLastUser);
		Log.i(LOG_TAG, "OnRCCreated. Saving new CommLogs, User:  "
				+ mSettingsCtrl.getStr(ESetting.LastUser)
				+ " and time "
				+ mSettingsCtrl
						.getLong(ESetting.TimeStamp));
		// Both values are stored by this single commit.
		transaction.commitUpdates();
	}

	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_rc) {
	}

	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> a_rc) {
	}

	// ###############################################
	// Methods for interaction between the CallLog screen and the UI controller
	// ###############################################
	@Override
	public ICommLogUICtrlEvents getUICtrlEvents() {
		// This object serves as its own events interface.
		return this;
	}
	
	// ############################################################
	// Methods delegated to the comm log controller
	// ############################################################

	@Override
	public void deleteAllLog() {
		if(isLocalCommLog()) {
			mCommLogCtrlEvents.deleteAllLog();
		} else {
			mBroadWorksCommLogCtrlEvents.deleteAllLog();
		}
	}
	
	@Override
	public void deleteIncomingCallsLog() {
		mCommLogCtrlEvents.deleteIncomingCallsLog();
	}

	@Override
	public void deleteOutgoingCallsLog() {
		mCommLogCtrlEvents.deleteOutgoingCallsLog();
	}

	@Override
	public void deleteMissedCallsLog() {
		mCommLogCtrlEvents.deleteMissedCallsLog();
	}

	@Override
	public void deleteLog(int id) {
		// The controller is picked once, so the scan and the delete work on the same list.
		ICommLogCtrlEvents ctrl = isLocalCommLog() ? mCommLogCtrlEvents : mBroadWorksCommLogCtrlEvents;
		// The entry gives the recording and the call status the controller needs.
		String recordingFile = null;
		int callType = -1;
		// Linear scan by list position for the entry whose id matches; if none matches, the delete
		// still goes out with a null recording file and call type -1. Example: id 7 found with
		// recording file f and status 2 gives deleteLog(7, f, 2).
		for (int i = 0; i < ctrl.getListSize(); i++) {
			CallLogDataObject entry = ctrl.getCommLogItem(i);
			if (entry != null && entry.getId() == id) {
				recordingFile = entry.getRecordingFile();
				callType = entry.getCallStatus();
				break;
			}
		}
		ctrl.deleteLog(id, recordingFile, callType);
	}

	@Override
	public int markRead(int id) {
		return isLocalCommLog() ? mCommLogCtrlEvents.markRead(id) : mBroadWorksCommLogCtrlEvents.markRead(id);
	}
	
	@Override
	public int markAllRead() {
		return isLocalCommLog() ? mCommLogCtrlEvents.markAllRead() : mBroadWorksCommLogCtrlEvents.markAllRead();
	}
	
	@Override
	public CallLogDataObject getCommLogItem(int position) {
		return isLocalCommLog() ? mCommLogCtrlEvents.getCommLogItem(position) : mBroadWorksCommLogCtrlEvents.getCommLogItem(position);
	}
	
	@Override
	public int getListSize() {
		return isLocalCommLog() ? mCommLogCtrlEvents.getListSize() : mBroadWorksCommLogCtrlEvents.getListSize();
	}
	
	@Override
	public void updateContactIdByPhoneNumber(String phoneNumber, long id) {
		if(isLocalCommLog()) {
			mCommLogCtrlEvents.updateContactIdByPhoneNumber(phoneNumber, id);
		} else {
			mBroadWorksCommLogCtrlEvents.updateContactIdByPhoneNumber(phoneNumber, id);
		}
	}
	
	@Override
	public void updateContactNameById(String name, long id) {
		if(isLocalCommLog()) {
			mCommLogCtrlEvents.updateContactNameById(name, id);
		} else {
			mBroadWorksCommLogCtrlEvents.updateContactNameById(name, id);
		}
	}
	
	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String phone,	long id) {
		// Goes to the local controller without the isLocalCommLog check, as do the per-type
		// deletes, refreshCallList and the filter methods.
		return mCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(name, phone, id);
	}
	
	@Override
	public int getMissedCallCount() {
		return isLocalCommLog() ? mCommLogCtrlEvents.getMissedCallCount() : mBroadWorksCommLogCtrlEvents.getMissedCallCount();
	}
	
	@Override
	public void refreshCallList() {
		mCommLogCtrlEvents.refreshCallList();
	}

	@Override
	public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {
		mCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
		// Observers receive the filter type read back from the controller after it is set, not the
		// argument itself.
		fireOnChangeFilterType(getCallLogFilterType());
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType() {
		return mCommLogCtrlEvents.getCallLogFilterType();
	}

	// ############################################################
	// Helper functions for the CommLogUICtrl
	// ############################################################
	public int updateCommLog(String number, ContactData contactData) {
		// Returns the controller's count of logs updated for this number; ContactsSync adds these
		// counts up.
		return isLocalCommLog() ? mCommLogCtrlEvents.updateCommLog(number, contactData) : mBroadWorksCommLogCtrlEvents.updateCommLog(number, contactData);
	}
	
	
	// ############################################################
	// Private methods
	// ############################################################	
	private class ContactsSync implements Runnable {
		private static final String LOG_TAG = "CallLog.ContactsSync";
		/**
		 * Contact whose numbers are matched against the logs; null makes run return at once.
		 */
		private final ContactData mCd;
		/**
		 * Running total of updated logs across all numbers; it decides whether SYNC_FINISHED is
		 * sent.
		 */
		private int mNumOfUpdated;
		private Handler mHandler;
		
		public ContactsSync(ContactData cd, Handler hnd) {
			mCd = cd;
			mNumOfUpdated = 0;
			mHandler = hnd;
		}

		public void run() {
			
			if(mCd == null) {
				Log.w(LOG_TAG, "mCd is null");
				return;
			}

			// The numbers come from the contact's full data; empty numbers are skipped below.
			ContactFullInfo full = mUic.getContactsUICBase().getUICtrlEvents().getFullContactData(mCd.getId());
			// A missing full record is treated like a missing phone list.
			List<PhoneNumber> phones = full == null ? null : full.getPhones();
			
			if(phones == null) {
				Log.w(LOG_TAG, "phones list is empty!");
				return;
			}
			
			// update the comm logs for every non-empty number of the contact
			Iterator<PhoneNumber> it = phones.iterator();
			PhoneNumber phone;
			
			while(it.hasNext()) {
				phone = it.next();
				String number = phone.getNumber();
				
				// Null or empty numbers are skipped.
				if(!TextUtils.isEmpty(number)) {
					// Synchronizes on the outer controller, so sync workers for different contacts
					// run their updates one at a time.
					synchronized(CommLogUICtrl.this) {
						int n = updateCommLog(number, mCd);
						mNumOfUpdated += n;
											
					}
				}
			}
			
			
			if(mHandler == null) {
				Log.w(LOG_TAG, "mHandler is null");
			}
			
			// Example: numbers "555", "" and "777" that update 2 and 0 logs give a total of 2, so
			// one SYNC_FINISHED is sent; a total of 0 sends nothing.
			if(mNumOfUpdated != 0) {
				Log.i(LOG_TAG, mNumOfUpdated + " logs updated!");
				mHandler.sendMessage(mHandler.obtainMessage(SYNC_FINISHED));
			}
		}	
	};
	
	// Only the local comm log is used.
	private boolean isLocalCommLog() {
		return true;
	}

	/**
	 * notifies that Contact list has been changed
	 */
	@Override
	public void onContactListChanged() {	
	}
	
	public void OnCallVideoStateChanged(CallData data) {}

	/**
	 * notifies that call log filter type was changed
	 * @param currentFilterType the current filter type
	 */
	private void fireOnChangeFilterType(final LocalCallLogController.ECallLogFilterType currentFilterType) {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override public void execute(ICommLogUICtrlObserver observer) {
				// Each observer is handed the filter type captured when the notification was
				// built.
				observer.onChangeCallLogFilterType(currentFilterType);
			}
		});
	}


	/**
	 * PhoneUIC observer events
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState status, Object[] params) {
		if(status.equals(IPhoneUIEvents.EPhoneUIState.eIdle)) {
		}
	}

	@Override
	public void onPhoneUIShutdown() {}
	@Override
	public void onPoorNetworkQuality(boolean poor) {}
	@Override
	public void onGoodQualityProven() {}
	@Override
	public void onPktLossInfo(int percentLoss) {}
	
	@Override
	public void onNoAudioFix(CallData data, INetworkCtrlObserver.EConnType connType) {}
	
	@Override
	public void onNewCommLog(ICommLog commLog) {
		// The log is stored before observers are told, so it is present when they reload.
		createNewLog(commLog);
		fireOnLogListUpdated();
	}
	
	@Override
	public void onSetPhoneNumber(String phoneNumber) {}
	// Updates the comm logs for the new contact on a worker thread.
	public void onNewContactAdded(ContactData contactData) {
		// Each new contact starts its own worker thread; mHandler brings the result back to the
		// thread that created this controller.
		ContactsSync cs = new ContactsSync(contactData, mHandler);
		new Thread(cs).start();
	}


	public void createNewLog(ICommLog commLog) {
		if(isLocalCommLog()) {
			mCommLogCtrlEvents.createNewLog(commLog);
		} else {
			mBroadWorksCommLogCtrlEvents.createNewLog(commLog);
		}
	}

	@Override
	public void onLogListUpdated() {
		// Relays the comm log controller's own list update to this controller's UI observers.
		fireOnLogListUpdated();
	}

	@Override
	public void onCallLogCursorRefreshed() {
	}

	@Override
	public void onMissedCallListUpdated(int missedCallCount) {
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean pluggedIn) {
	}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
	}

	@Override
	public void onBlueToothStateChanged(boolean on) {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}
}
