/*
 * Connects the UI to call log data held by either the local or the BroadWorks comm log controller.
 * Settings choose the source through getCallLogBase. The constructor writes a fresh timestamp to
 * settings, picks the source and attaches to it, and also attaches to the phone UI controller, the
 * contacts UI controller and settings. Query and update calls are passed through
 * mCommLogCtrlEvents, the events object of the current source. Callbacks from the source and from
 * the other controllers are rebroadcast to ICallLogUiCtrlObserver instances as list, cursor,
 * filter or missed-count notifications through notifyObserver. A BroadWorks settings toggle swaps
 * the source and re-registers, and onUiCtrlShutDown detaches everything attached here.
 */
package com.lanvino.voip.uicontroller.calllog;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CallLogUiCtrl 
	extends SpecUICtrl<ICallLogUiCtrlObserver,ICallLogUiCtrlEvents, ICallLogUiCtrlEvents.ECallLogUIState>
	implements ICommLogCtrlObserver,
			   ISettingsObserver,
			   IUIBaseType.CommLog,
			   ICallLogUiCtrlEvents,
			   IContactsUICtrlObserver,
			   IPhoneUIObserver {

	private IUIController mUic;
	private ISettingsCtrlActions mSettingsCtrl;
	
	/**
	 * Always the events object of the source returned by getCallLogBase at the time of the last
	 * swap; it is replaced in onSettingsChanged.
	 */
	private ICommLogCtrlEvents mCommLogCtrlEvents;
	/**
	 * Loaded from settings in the constructor, logged by checkUser, then replaced with the current
	 * time.
	 */
	private long mTimeStamp;
	/**
	 * Read from settings in the constructor and written back as-is by checkUser.
	 */
	private String mLastUser;
	private IContactsCtrlEvents mContactsCtrl;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * handleMessage and the list notification run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 100: contacts synchronization finished
			if(msg.what == 100){
				Log.i("CommLogUICtrl", "Contacts synchronization finished!");
				fireOnLogListUpdated();
			}
		}
	};

	/**
	 * mCtrl and mController refer to the same object. The constructor casts it, so a controller
	 * that is not also an IController fails there with ClassCastException.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	private IController mController;

	
	public CallLogUiCtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		
		// A new instance starts in the list screen state.
		mState = ICallLogUiCtrlEvents.ECallLogUIState.LIST_SCREEN;
		
		mUic = uiController;
		mCtrl = controller;
		mController = (IController)mCtrl;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		
		// Both values are read before checkUser, which needs mSettingsCtrl and overwrites the
		// stored timestamp.
		mTimeStamp = mSettingsCtrl.getLong(ESetting.TimeStamp);
		mLastUser = mSettingsCtrl.getStr(ESetting.LastUser);
		
		// Names the phone and contacts UI controllers this one relies on; the constructor also
		// attaches to both of them below.
		mDependentUics = new Class[]{
				PhoneUICtrl.class,
				ContactsUICtrl.class
				};
		
		checkUser();

		// Events and observable come from the same getCallLogBase choice, so requests and
		// callbacks use one source.
		mCommLogCtrlEvents = getCallLogBase().getEvents();
		getCallLogBase().getObservable().attachObserver(this);
		
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		// New call logs arrive from the phone UI controller, contact changes from the contacts one.
		mUic.getPhoneUICBase().getObservable().attachObserver(this);
		mUic.getContactsUICBase().getObservable().attachObserver(this);
		
		// Listening to settings lets a BroadWorks toggle switch the log source. onUiCtrlShutDown
		// detaches this, the log source and the two UI controller observers.
		mController.getSettingsCtrl().getObservable().attachObserver(this);
	}


	/**
	 * Stamps the current time into settings and rewrites LastUser with the value loaded earlier,
	 * both in one update transaction that is committed at the end.
	 */
	private void checkUser() {
		Log.i("CommLogUICtrl", "OnRCCreated. CommLogRequest, Timestamp is " + mTimeStamp);
		// Milliseconds since the epoch.
		mTimeStamp = new Date().getTime();
		SettingsCtrl.SettingsUpdateTransaction t = mSettingsCtrl.startUpdateTransaction();
		t.set(ESetting.TimeStamp, mTimeStamp);
		t.set(ESetting.LastUser, mLastUser);
		Log.i("CommLogUICtrl", "OnRCCreated. Saving new CommLogs, User:  "+
					mSettingsCtrl.getStr(ESetting.LastUser)+
					" and time "+
					mSettingsCtrl.getLong(ESetting.TimeStamp));
		t.commitUpdates();  

	}
	
	@Override
	public ICallLogUiCtrlEvents getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void OnCallDataUpdated(CallData arg0) {
	}

	@Override
	public void addContactTypeForNumber(String phoneNumber, ContactFullInfo.ContactFullInfoType contactInfo) {
		mCommLogCtrlEvents.addContactTypeForNumber(phoneNumber, contactInfo);
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.checkGenbandOnly(callLogData);
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.checkGenericOnly(callLogData);
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.checkXMPPBuddiesOnly(callLogData);
	}
	
	/**
	 * Called from onNewCommLog to store a log that the phone UI controller reports.
	 */
	public void createNewLog(ICommLog log) {
		mCommLogCtrlEvents.createNewLog(log);
	}

	@Override
	public void deleteAllLog() {
		mCommLogCtrlEvents.deleteAllLog();
	}

	@Override
	public void deleteLog(int id, String recordingFile, int callType) {
		mCommLogCtrlEvents.deleteLog(id, recordingFile, callType);
	}

	@Override
	public void deleteMissedCallsLog() {
		mCommLogCtrlEvents.deleteMissedCallsLog();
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
	public boolean deleteRecordingFile(int id, String recordingFile) {
		return mCommLogCtrlEvents.deleteRecordingFile(id, recordingFile);
	}

	/**
	 * Shared by the source's cursor refresh callback and the contacts change callback.
	 */
	void fireOnCursorRefreshed(){
		notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>(){
			public void execute(ICallLogUiCtrlObserver observer){
				observer.onCallLogCursorRefreshed();
			}
		});		
	}

	void fireOnLogListUpdated(){
		notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>(){
			public void execute(ICallLogUiCtrlObserver observer){
				observer.onLogListUpdated();
			}
		});
	}

	@Override
	public CallLogDataObject getCallLogDataObject() {
		return mCommLogCtrlEvents.getCommLogDataObject();
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType() {
		return mCommLogCtrlEvents.getCallLogFilterType();
	}

	@Override
	public CallLogDataObject getCallLogItem(int position) {
		return mCommLogCtrlEvents.getCommLogItem(position);
	}

	@Override
	public CallLogDataObject getLastMissedCall() {
		return mCommLogCtrlEvents.getLastMissedCall();
	}

	@Override
	public int getListSize() {
		return mCommLogCtrlEvents.getListSize();
	}

	@Override
	public int getMissedCallCount() {
		return mCommLogCtrlEvents.getMissedCallCount();
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.getNumberWithDomain(callLogData);
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.getNumberWithoutDomain(callLogData);
	}

	@Override
	public int markAllRead() {
		return mCommLogCtrlEvents.markAllRead();
	}

	@Override
	public void onCallLogCursorRefreshed() {
		fireOnCursorRefreshed();
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public void onContactListChanged() {
		// Posting defers the notification until this callback has returned. It then runs on the
		// calling thread's Looper; a new Handler needs that thread to have a Looper.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				fireOnCursorRefreshed();
			}
		});
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onLogListUpdated() {
		fireOnLogListUpdated();
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onMissedCallListUpdated(int missedCallCount) {
		fireOnMissedCallCountChanged(missedCallCount);
	}

	@Override
	public void onNewCommLog(ICommLog log) {
		// The log is handed to the current source before observers are told, so a listener that
		// reloads the list does so after the store request.
		createNewLog(log);
		fireOnLogListUpdated();
	}

	@Override
	public void onNoAudioFix(CallData arg0, INetworkCtrlObserver.EConnType arg1) {
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState phoneState, Object[] args) {
		// Observers reload the list on every phone state change; the switch does nothing extra for
		// eIdle.
		fireOnLogListUpdated();
		switch(phoneState){
		case eIdle:
			break;
		}
	}

	@Override
	public void onPktLossInfo(int arg0) {
	}

	@Override
	public void onSetPhoneNumber(String arg0) {
	}

	@Override
	public void onBlueToothStateChanged(boolean arg0) {
	}

	@Override
	public void onCallQualityChanged(int arg0) {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType arg0) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onPoorNetworkQuality(boolean arg0) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState arg0) {
	}

	@Override
	public void onUIEventCallback(int eventId, Object[] args) {
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaching from both the local and the BroadWorks source covers whichever one the last
		// settings change left attached.
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		mController.getLocalCommLogCtrl().getObservable().detachObserver(this);
		mController.getBroadWorksCommLogCtrl().getObservable().detachObserver(this);
		mUic.getPhoneUICBase().getObservable().detachObserver(this);
		mUic.getContactsUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean arg0) {
	}

	@Override
	public void refreshCallList() {
		mCommLogCtrlEvents.refreshCallList();
	}

	@Override
	public void setCallLogDataObject(CallLogDataObject callLogData) {
		mCommLogCtrlEvents.setCommLogDataObject(callLogData);
	}

	@Override
	public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {
		mCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
		// The value read back from the source is broadcast instead of the argument, so observers
		// see the filter the source actually holds.
		fireOnChangeFilterType(getCallLogFilterType());
	}

	private void fireOnChangeFilterType(final LocalCallLogController.ECallLogFilterType callLogFilterType) {
		notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>(){
			public void execute(ICallLogUiCtrlObserver observer){
				observer.onChangeCallLogFilterType(callLogFilterType);
			}
		});
	}

	private void fireOnMissedCallCountChanged(final int missedCallCount) {
		notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>(){
			public void execute(ICallLogUiCtrlObserver observer){
				observer.onMissedCallListUpdated(missedCallCount);
			}
		});
	}

	@Override
	public void setPositionForScreen(int positionForScreen) {
		mCommLogCtrlEvents.setPositionForScreen(positionForScreen);
	}

	@Override
	public void onSetAddCallPhoneNumber(String phoneNumber) {
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String number, long contactId) {
		return mCommLogCtrlEvents.updateContactIdByPhoneNumberAndName( name, number, contactId);
	}

	@Override
	public void updateContactIdByPhoneNumber(String number, long contactId) {
		mCommLogCtrlEvents.updateContactIdByPhoneNumber(number, contactId);
	}

	@Override
	public int updateCallLogNameByPhoneNumber(String name, String number) {
		// The name is wrapped in a ContactData with id -1 and the source's generic updateCommLog
		// is applied for that number; the count comes from the source.
		return mCommLogCtrlEvents.updateCommLog(number, new ContactData(-1, name));
	}

	@Override
	public int updateContactNameById(String contactName, long contactId) {
		return mCommLogCtrlEvents.updateContactNameById(contactName, contactId);
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> contacts, CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.updateGenband(contacts, callLogData);
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contacts, CallLogDataObject callLogData) {
		return mCommLogCtrlEvents.updateGenericList(contacts, callLogData);
	}

	@Override
	public int updateNumberType(String numberType, int contactId) {
		return mCommLogCtrlEvents.updateNumberType(numberType, contactId);
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject log) {
		return mCommLogCtrlEvents.updateXMPPBuddies(buddies, log);
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Only a BroadWorks or enterprise call log toggle changes which controller getCallLogBase
		// picks. Other setting changes leave the source alone.
		if(changedSettings.contains(ESetting.BroadWorksEnabled)
				|| changedSettings.contains(ESetting.BroadWorksEnterpriseCallLog)){
			// The events reference is re-read first. The three detaches then clear any
			// registration on either source, and the attach leaves this object observing only the
			// newly chosen one.
			mCommLogCtrlEvents = getCallLogBase().getEvents();
			mController.getLocalCommLogCtrl().getObservable().detachObserver(this);
			mController.getBroadWorksCommLogCtrl().getObservable().detachObserver(this);
			getCallLogBase().getObservable().detachObserver(this);
			getCallLogBase().getObservable().attachObserver(this);
			// The data behind the list may now come from another source, so observers are told to
			// reload.
			fireOnLogListUpdated();
		}
	}
	
	/**
	 * Local unless BroadWorks is enabled and the enterprise call log setting is also true. For
	 * example, BroadWorks enabled with the enterprise log off still gives local.
	 */
	private boolean isLocalCommLog(){
		return !mSettingsCtrl.isBroadworksEnabled() || !mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
	} 


	/**
	 * The choice is made again on every call from the current settings, so the constructor and
	 * onSettingsChanged both get the present source.
	 */
	private IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getCallLogBase() {
		return isLocalCommLog()
				? mController.getLocalCommLogCtrl()
				: mController.getBroadWorksCommLogCtrl();
	}
}
