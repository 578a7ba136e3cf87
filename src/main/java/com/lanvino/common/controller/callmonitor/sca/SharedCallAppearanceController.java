/*
 * Mirrors the state of provisioned shared call appearance lines into PhoneBox objects, one per
 * monitored line, and reports every change to attached observers. onStartCtrl attaches to the
 * accounts controller and the call manager, but only when the SCA feature flag is on. When a SIP
 * account registers, accountConnected installs this object as the SDK handler and
 * startSubscription subscribes to each provisioned line. SDK events then build or refresh
 * mPhoneBoxMap through getPhoneBoxCall and getCallState. The call actions delegate to mSca and
 * mCallManager and need a prior successful registration, because they read mSca and mActiveSipAcc.
 */
package com.lanvino.common.controller.callmonitor.sca;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.callmonitor.MonitoredLine;
import com.lanvino.common.controller.callmonitor.data.EPhoneBoxCallState;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBox.EPhoneBoxType;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipSca;
import com.rendator.sdk.SipScaApi;
import com.rendator.sdk.handler.SipScaHandler;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Phone.NameAddress;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceCallInfo;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.ErrorEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceMakeExclusiveFailureEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceMakeExclusiveSuccessEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceNewSubscriptionEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceStateChangedEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceSubscriptionEndedEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceSubscriptionStateChangedEvent;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceSetSettings;
import com.rendator.sdk.pb.Sharedcallappearance.SharedCallAppearanceSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles Shared Call Appearance related logic
 */
public class SharedCallAppearanceController extends RCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> 
implements IAccountsCtrlObserver, ISharedCallAppearanceCtrlActions, ICallManagerObserver, SipScaHandler{

	private static final String LOG_TAG = SharedCallAppearanceController.class.getSimpleName();
	/**
	 * SDK account of the registered SIP account; set by accountConnected and cleared by
	 * accountDisconnected, and read for its domain when URIs are normalized.
	 */
	private SipAccount mActiveSipAcc;
	private SipScaApi mSipScaApi;
	private CallManager mCallManager;
	/**
	 * Set of shared appearances that startSubscription creates; every call action goes through it,
	 * so those actions need a started subscription.
	 */
	private SipSca mSca;
	private RegistrationManager mRegManager;
	private IPhoneCtrlEvents mPhoneController;
	private IController mController;
	/**
	 * Phone boxes keyed by the SDK's shared call appearance handle, filled when a new subscription
	 * event arrives and read by every later event and action.
	 */
	private HashMap<String, PhoneBox> mPhoneBoxMap = new HashMap<String, PhoneBox>();
	/**
	 * Parsed provisioning entries keyed by the normalized SIP URI from parseMonitoredLine; a
	 * lookup by subscription handle finds a line only when the handle equals that normalized URI.
	 */
	private HashMap<String, MonitoredLine> mMonitoredLineMap = new HashMap<String, MonitoredLine>();
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Only stored and broadcast by setSelectedMonitoredLine; nothing else in this controller reads
	 * it.
	 */
	private String mSelectedMonitoredLine;

	/**
	 * Called when any of Phone Boxes in mPhoneBoxMap was changed
	 * @param monitoredLineHandle
	 * @param phoneBox
	 */
	private void fireOnPhoneBoxUpdated(final String monitoredLineHandle, final PhoneBox phoneBox){
		// The anonymous action captures both final parameters and calls one observer method; each
		// fire method below repeats this pattern with a different callback.
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxUpdated(monitoredLineHandle, phoneBox);
			}});
	}

	/**
	 * Called when a Phone Box was added for a monitored line
	 * @param monitoredLineHandle
	 * @param phoneBox
	 */
	private void fireOnPhoneBoxAdded(final String monitoredLineHandle, final PhoneBox phoneBox){
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxAdded(monitoredLineHandle, phoneBox);
			}});
	}

	/**
	 * Called when any of Phone BoxCall in mPhoneBoxMap was changed
	 * @param remoteUri
	 * @param phoneBoxCall
	 */
	private void fireOnPhoneBoxCallUpdated(final String remoteUri, final PhoneBoxCall phoneBoxCall){
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxCallUpdated(remoteUri, phoneBoxCall);
			}});
	}

	/**
	 * Called when a Phone BoxCall was added to a phone box in mPhoneBoxMap.
	 * @param remoteUri
	 * @param phoneBoxCall
	 */
	private void fireOnPhoneBoxCallAdded(final String remoteUri, final PhoneBoxCall phoneBoxCall){
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxCallAdded(remoteUri, phoneBoxCall);
			}});
	}

	/**
	 * Called when a remote line subscription has ended.
	 * @param sipSharedCallAppearanceHandle
	 */
	private void fireOnPhoneBoxRemoved(final String sipSharedCallAppearanceHandle){
		// The matching entry stays in mPhoneBoxMap; observers get only the handle.
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxRemoved(sipSharedCallAppearanceHandle);
			}});
	}

	/**
	 * Called when a phone call was removed from phone box call map
	 * @param sipSharedCallAppearanceHandle
	 * @param phoneBoxCallDialogId
	 */
	private void fireOnPhoneCallDeleted(final String sipSharedCallAppearanceHandle, final String phoneBoxCallDialogId){
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onPhoneBoxCallRemoved(sipSharedCallAppearanceHandle, phoneBoxCallDialogId);
			}});
	}

	/**
	 * Called when a request to make a call exclusive succeeds
	 * @param sipSharedCallAppearanceHandle
	 * @param phoneBox
	 */
	private void fireOnScaMakeExclusiveSuccess(final String sipSharedCallAppearanceHandle, final PhoneBox phoneBox){
		 notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
				@Override
				public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
					aObserver.onScaMakeExclusiveSuccess(sipSharedCallAppearanceHandle, phoneBox);
				}});
	}

	/**
	 * Called when a request to make a call exclusive fails
	 * @param sipSharedCallAppearanceHandle
	 * @param phoneBox
	 */
	private void fireOnScaMakeExclusiveFailure(final String sipSharedCallAppearanceHandle, final PhoneBox phoneBox){
		 notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
				@Override
				public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
					aObserver.onScaMakeExclusiveFailure(sipSharedCallAppearanceHandle, phoneBox);
				}});
	}

	/**
	 * Called when user changed the monitored line
	 * @param selectedMonitoredLine
	 */
	private void fireOnSelectedMonitoredLineChanged(final String selectedMonitoredLine){
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>(){
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onSelectedMonitoredLineChanged(selectedMonitoredLine);
			}});
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation activeRichConversation) {

		// mSca exists only after startSubscription has run, so conversations seen before that are
		// ignored.
		if(mSca != null){
			// The appearance number comes from the Alert-Info header: the new-conversation event's
			// header when present, otherwise the state-changed event's header.
			int appearanceForScapCall = 0;
			if(activeRichConversation.getNewConversationEvent() != null){
				appearanceForScapCall = mSca.getAppearanceForScapCall(
						activeRichConversation.getNewConversationEvent().getAlertInfoHeader());				
			} else {
				appearanceForScapCall = mSca.getAppearanceForScapCall(
						activeRichConversation.getConversationStateChangedEvent().getAlertInfoHeader());
			}

			// The conversation may name the line with a "sip:" prefix that the map key lacks, so
			// on a miss the first four characters are dropped and the lookup is tried again.
			String monitoredLineHandle = activeRichConversation.getMonitoredLineHandle();
			PhoneBox phoneBox = mPhoneBoxMap.get(monitoredLineHandle);
			if(phoneBox == null && monitoredLineHandle.contains("sip:")){
				monitoredLineHandle = monitoredLineHandle.substring(4);// skip "sip:" string
				phoneBox = mPhoneBoxMap.get(monitoredLineHandle);
			}
			if(phoneBox != null){
				// An unknown appearance (null call) leaves the box untouched and fires no update.
				PhoneBoxCall phoneBoxCall = phoneBox.getCall(appearanceForScapCall);
				if(phoneBoxCall != null){
					// Linking the conversation handle here lets getCallState later find a local
					// CallData for this appearance and report ACTIVE_LOCAL rather than
					// ACTIVE_REMOTE.
					phoneBoxCall.setCallDataId(activeRichConversation.getConversation().handle());
					fireOnPhoneBoxUpdated(monitoredLineHandle, phoneBox);	
				}				
			}
		}
	}

	@Override
	public void onStartCtrl(IController controller, Context androidContext) {
		// The controller must be stored before checkFeature, which reads the settings controller
		// from it.
		mController = controller;
		Log.d(LOG_TAG, "constructor, before check feature");

		// When the flag is off the method returns before any manager or observer is set up, which
		// leaves mRegManager, mCallManager and mSettingsCtrl null.
		if(!checkFeature()){
			Log.d(LOG_TAG, "constructor will not be finished, feature SCA: " 
					+ mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureSharedCallAppearance)
					+ ", callmonitor feature: "
					+ mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureCallMonitor));
			return;			
		}

		Log.d(LOG_TAG, "constructor, after check feature");
		mRegManager = SipStackManager.getInstance().getRegistrationManager();
		mPhoneController	= mController.getPhoneCtrl().getEvents();
		// Registering for account events is what later drives accountConnected and
		// accountDisconnected through onAccountStatusChanged.
		mController.getAccountsCtrl().getObservable().attachObserver(this);

		mPhoneController = mController.getPhoneCtrl().getEvents();
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mCallManager = SipStackManager.getInstance().getCallManager();
		// Needed so onActiveRichConversationChanged is called to link SDK conversations to phone
		// box calls.
		mCallManager.attachObserver(this);
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVmail) {
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Only SIP accounts can carry shared call appearances; other account types are ignored.
		if(aAccount.getType() != EAccountType.Sip)
			return;

		if(!checkFeature()){
			Log.d(LOG_TAG, "onAccountStatusChanged will not be finished, feature SCA: " + 
					mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureSharedCallAppearance)
					+ ", callmonitor feature: "
					+ mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureCallMonitor));
			return;			
		}

		// Any Registered status starts a subscription, but a non-registered status tears down only
		// when its user name matches the active account's, so a second account's status changes
		// leave the current subscription alone.
		if(aAccount.getAccountStatus() == EAccountStatus.Registered){
			// account successfully registered, set up subscription
			accountConnected(aAccount);
		} else if(mActiveSipAcc != null 
				&& aAccount.getStr(EAccSetting.UserName).equals(mActiveSipAcc.getSettings().getUsername())){
			// current active account was unregistered, destroy subscription
			accountDisconnected();	
		}
	}

	private void accountConnected(Account aAccount) {
		// The SDK account is resolved from the app account; on a null result nothing is subscribed
		// and mSipScaApi keeps its previous value.
		mActiveSipAcc = mRegManager.getSipAccount(aAccount);
		if(mActiveSipAcc == null){
			Log.e(LOG_TAG, "No active sip account");
			return;
		} 
		// The handler must be added before startSubscription so that the new-subscription events
		// that follow mSca.start() reach this object.
		mSipScaApi = SipScaApi.get(mActiveSipAcc);
		if(mSipScaApi == null){
			Log.e(LOG_TAG, "Can not get mSipScaApi object for sip account " + mActiveSipAcc.toString());
		} else{
			// start receiving notifications
			mSipScaApi.addHandler(this);
			startSubscription();
		}
	}

	/**
	 * Detaches from SDK events and drops the account, then asks the call monitor controller to
	 * discard all of its monitoring data.
	 */
	private void accountDisconnected() {
		if(mSipScaApi != null)
			mSipScaApi.removeHandler(this);
		mSipScaApi = null;
		mActiveSipAcc = null;
		mController.getCallMonitorCtrl().getEvents().clearAllMonitoringData();
	}	

	/**
	 * Checks if SCA feature is enabled or not
	 */
	private boolean checkFeature() {
		// Only the SCA flag is checked here, although the early-return logs also print the call
		// monitor flag.
		ISettingsCtrlActions setCtrl = mController.getSettingsCtrl().getEvents();
		return setCtrl.getBool(ESetting.FeatureSharedCallAppearance);
	}

	/**
	 * Separator between the columns of one provisioned monitored-line entry; String.split treats
	 * it as a regex, and "#" has no special meaning there, so it matches literally.
	 */
	private static final String DELIMITER = "##";
	@Override
	public void onCallListChanged(int aCallId, ECallListChangeType aChangeType) {
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
	}

	@Override
	public void onCallStatisticsUpdated(int callId, ConversationStatistics aStatisticsData) {
	}

	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "shutDown()");
		// Mirrors onStartCtrl: with the flag off nothing was attached, so nothing is detached.
		if(!checkFeature())
			return;
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		if(mCallManager != null){
			mCallManager.detachObserver(this);
			mCallManager = null;	
		}
		if(mSipScaApi != null){
			mSipScaApi.removeHandler(this);
			mSipScaApi = null;
		}
	}

	@Override
	public void onReadyCtrl() {
	}

	public void onVpnConnectionFailed(int aErrorCode, String aStrInfo) {
	}

	/**
	 * Creates test shared lines by sending request to the shared line server.
	 */
	@SuppressWarnings("unused")
	private void createTestData() {
		// Builds a fixed set of five lab shared lines with exclusive, bridge-in and hold-join all
		// allowed, then starts the subscription; it needs mSipScaApi from a registered account.
		if(mSipScaApi == null)
			return;

		SharedCallAppearanceSetSettings scaSettings1 = new SharedCallAppearanceSetSettings();
		scaSettings1.setConferenceFactoryUri("sip:CONF@sca-lab.example");
		scaSettings1.setScapHoldUri("sip:SCAP-Hold@sca-lab.example");
		mSca = mSipScaApi.createSharedCallAppearanceSet(scaSettings1);

		SharedCallAppearanceSettings settings1 = new SharedCallAppearanceSettings();
		settings1.setAllowMakeExclusiveCalls(true);
		settings1.setAllowScapBridgeIn(true);
		settings1.setAllowScapHoldJoin(true);
		mSca.addSharedCallAppearance("sip:" + "+15550100100" + "@sca-lab.example", settings1);
		mSca.addSharedCallAppearance("sip:" + "+15550100105" + "@sca-lab.example", settings1);
		mSca.addSharedCallAppearance("sip:" + "+15550100110" + "@sca-lab.example", settings1);
		mSca.addSharedCallAppearance("sip:" + "+15550100115" + "@sca-lab.example", settings1);
		mSca.addSharedCallAppearance("sip:" + "+15550100120" + "@sca-lab.example", settings1);
		mSca.start();
	}

	private static final String SIP_PREFIX = "sip:";
	private static final String INTERNATIONAL_PREFIX = "+1";
	private static final String REGEX_INTERNATIONAL_PREFIX = "\\+1";
	private String prepareSipUriString(String domain, String user, boolean isInternational) {
		//Skip sip:
		String userToInsert = user.replaceAll(SIP_PREFIX, "");
		String domainFromUser = "";
		if (isInternational) {
			//Remove "+1" prefix
			userToInsert = userToInsert.replaceAll(REGEX_INTERNATIONAL_PREFIX, "");
		}
		// Check for "@domain.com" part of monitored line uri if available
		if (userToInsert.contains("@")) {
			domainFromUser = userToInsert.substring(userToInsert.indexOf("@") + 1);
			userToInsert = userToInsert.substring(0, userToInsert.indexOf("@"));
		}
		// An empty domainFromUser (no "@" in the input) falls back to the account domain.
		if (isInternational) {
			return SIP_PREFIX + INTERNATIONAL_PREFIX + userToInsert + "@" + domain;
		} else if (TextUtils.isEmpty(domainFromUser)) {
			return SIP_PREFIX + userToInsert + "@" + domain;
		} else {
			return SIP_PREFIX + userToInsert + "@" + domainFromUser;
		}
	}

	/**
	 * Starts subscription.
	 */
	private void startSubscription() {	
		// The maximum number of lines is read here but the value is not used; the cap on
		// appearances per line comes from each entry's third column.
		boolean allowScaFeature = mSettingsCtrl.getBool(ESetting.ScaAllowFeature);
		mSettingsCtrl.getInt(ESetting.ScaMaxNumberOfMonitoredLines);
		List<String> list = mSettingsCtrl.getList(ESetting.ScaMonitoredLines, String.class);
		String holdUri = mSettingsCtrl.getStr(ESetting.ScaHoldUri);

		Log.d(LOG_TAG, "startSubscription::allowScaFeature: " + allowScaFeature);
		Log.d(LOG_TAG, "startSubscription::isSipScaApi null: " + (mSipScaApi == null));
		
		// Without the SCA API or with ScaAllowFeature off, nothing is subscribed and mSca stays at
		// its previous value.
		if(mSipScaApi == null || !allowScaFeature)
			return;

		Log.d(LOG_TAG, "startSubscription::list is null: " + (list == null));
		if(list != null && list.isEmpty())
			Log.d(LOG_TAG, "startSubscription::list.isEmpty(): " + (list.isEmpty()));

		// An absent or empty provisioning list also means no subscription.
		if(list == null || list.isEmpty())
			return;

		String scapHoldUri = holdUri;
		if (scapHoldUri.contains(SIP_PREFIX) && scapHoldUri.contains("@")) {
			// SCAP-Hold URI is OK. Leave it as it is.
		} else {
			// SCAP-Hold URI is incomplete. Add SIP prefix and domain part.
			scapHoldUri = prepareSipUriString(mActiveSipAcc.getSettings().getDomain(), holdUri, false);
		}

		SharedCallAppearanceSetSettings scaSettings = new SharedCallAppearanceSetSettings();
		scaSettings.setScapHoldUri(scapHoldUri);
		// A new set is created on every call, replacing any earlier mSca.
		mSca = mSipScaApi.createSharedCallAppearanceSet(scaSettings);

		boolean isLineExists = false;
		// Every entry is parsed, even one with an empty URI, so each one also lands in
		// mMonitoredLineMap.
		for(String monitoredLineItem : list){
			MonitoredLine monitoredLine = parseMonitoredLine(monitoredLineItem);
			SharedCallAppearanceSettings settings1 = new SharedCallAppearanceSettings();
			settings1.setAllowMakeExclusiveCalls(monitoredLine.isAllowExclusiveCalls());
			settings1.setAllowScapBridgeIn(monitoredLine.isAllowBridgeIn());
			settings1.setAllowScapHoldJoin(monitoredLine.isAllowHoldJoin());
			
			// Validate monitored line URI
			String monitoredLineUri = monitoredLine.getSipUri();
			Log.d(LOG_TAG, "monitoredLine.getSipUri(): " + monitoredLineUri);
			// Entries with an empty URI are skipped for the subscription but stay in
			// mMonitoredLineMap from parsing.
			if(!TextUtils.isEmpty(monitoredLineUri)){
				// parseMonitoredLine has already normalized non-empty URIs, so this second check
				// normally finds them complete.
				boolean isIncomplete = !(monitoredLineUri.contains(SIP_PREFIX) && monitoredLineUri.contains("@"));
				if (isIncomplete) {
					// Monitored line URI is incomplete. Add SIP prefix and domain part.
					String domain = mActiveSipAcc.getSettings().getDomain();
					monitoredLineUri = prepareSipUriString(domain, monitoredLineUri, false);
					Log.d(LOG_TAG, "sipUri after prepare: " + monitoredLineUri);
				}
				// else: Monitored line URI is OK. Leave it as it is.
				
				mSca.addSharedCallAppearance(monitoredLineUri, settings1);
				isLineExists = true;
			}
		}
		// start() is called only if at least one line was added, so an all-empty list logs an
		// error and no subscription starts.
		if(isLineExists){
			mSca.start();
			Log.d(LOG_TAG, "Started subscription");
		} else{
			Log.e(LOG_TAG, "no lines to be monitored, wrong provisioning data");
		}
	}

	/**
	 * @param listItem, string item containing monitored line data delimited by DELIMITER
	 * @return MonitoredLine object
	 */
	private MonitoredLine parseMonitoredLine(String listItem) {
		Log.d(LOG_TAG, "parseMonitoredLine::listItem: " + listItem);
		MonitoredLine retVal = null;
		String defaultUri = "";
		String defaultLabel = "";
		String defaultMaxNoOfAppearances = "";
		String defaultAllowMakeExclusive = "";
		String defaultBridgeIn = "";
		String defaultHoldJoin = "";
		// The entry is split on "##" into columns in the order URI, label, max appearances,
		// exclusive flag, bridge-in flag and hold-join flag. Example: "2001##Front
		// desk##3##1##true##0" gives 3 appearances, exclusive true, bridge-in true and hold-join
		// false.
		String[] columns = listItem.split(DELIMITER);
		String sipUri = defaultUri;
		String label = defaultLabel;
		String maxNoOfAppearances = defaultMaxNoOfAppearances;
		String allowMakeExclusive = defaultAllowMakeExclusive;
		String bridgeIn = defaultBridgeIn;
		String holdJoin = defaultHoldJoin;

		// Each missing trailing column keeps its empty default; an empty flag parses as false and
		// an empty count as 0.
		if(columns.length > 0)
			sipUri = columns[0];
		if(columns.length > 1)
			label = columns[1];
		if(columns.length > 2)
			maxNoOfAppearances = columns[2];
		if(columns.length > 3)
			allowMakeExclusive = columns[3];
		if(columns.length > 4)
			bridgeIn = columns[4];
		if(columns.length > 5)
			holdJoin = columns[5];
		
		// Parse flags
		int noOfAppearances = 0;
		// A non-numeric count column makes Integer.parseInt throw NumberFormatException, which
		// aborts the whole startSubscription loop.
		if (!TextUtils.isEmpty(maxNoOfAppearances)){
			noOfAppearances = Integer.parseInt(maxNoOfAppearances);	
		}
		boolean isExclusive = parseBoolean(allowMakeExclusive);
		boolean isBridgeIn = parseBoolean(bridgeIn);
		boolean isHoldJoin = parseBoolean(holdJoin);

		// Normalization reads mActiveSipAcc, so this method needs a connected account.
		if (!TextUtils.isEmpty(sipUri)) {
			String domain = mActiveSipAcc.getSettings().getDomain();
			sipUri = prepareSipUriString(domain, sipUri, false);
		}
					
		retVal = new MonitoredLine(sipUri, label, noOfAppearances, isExclusive, isBridgeIn, isHoldJoin);

		// Duplicate normalized URIs overwrite the earlier entry, so the last entry in the list
		// wins.
		mMonitoredLineMap.put(sipUri, retVal);
		return retVal;
	}
	
	@Override
	public void onSharedCallAppearanceNewSubscriptionEvent(
			SipSca sipSca,
			SharedCallAppearanceNewSubscriptionEvent newSubEvent) {

		Log.d(LOG_TAG, "onSharedCallAppearanceNewSubscriptionEvent, remote line handle: " + newSubEvent.getSipSharedCallAppearanceHandle());

		// Defaults used when the handle matches no provisioned line: the label and display name
		// are the raw handle and there are no placeholder appearances.
		int maxNoOfAppearances = 0;
		String scaLabel = newSubEvent.getSipSharedCallAppearanceHandle();
		String displayName = scaLabel;

		// Only a handle equal to a normalized provisioning URI supplies the label and the
		// appearance count.
		MonitoredLine monitoredLine = mMonitoredLineMap.get(newSubEvent.getSipSharedCallAppearanceHandle());
		if (monitoredLine != null) {
			scaLabel = monitoredLine.getLabel();
			displayName = monitoredLine.getLabel();
			maxNoOfAppearances = monitoredLine.getMaxNumberOfAppearances();
		}

		PhoneBox phoneBox = new PhoneBox(newSubEvent.getSipSharedCallAppearanceHandle(), scaLabel, displayName, EPhoneBoxType.SCA);
		phoneBox.setMaxNumberOfAppearances(maxNoOfAppearances);

		// The current line state is fetched from the SDK rather than taken from the event, so
		// calls that already exist on the server are included.
		List<SharedCallAppearanceCallInfo> callsList = sipSca.getLineState(newSubEvent.getSipSharedCallAppearanceHandle()).getCallsList();
		String localLabel = Utils.getResourceString("tLine");

		// With no server calls, placeholder UNAVAILABLE appearances numbered 1 to max are created;
		// max 3 yields appearances 1, 2 and 3 labelled with the localized line text and the
		// number.
		if (callsList.isEmpty()) {
			for (int i = 1; i <= maxNoOfAppearances; i++) {
				PhoneBoxCall pbCall = new PhoneBoxCall(i, EPhoneBoxCallState.UNAVAILABLE, "", localLabel + " " + i, 
						newSubEvent.getSipSharedCallAppearanceHandle(), "", "");
				pbCall.setDisplayName("Display["+displayName+"] #" + i);

				phoneBox.addOrUpdateCall(pbCall);
			}
		}
		// The box goes into the map before server calls are converted, because getPhoneBoxCall and
		// getCallState look it up there to reuse existing appearances and find linked calls.
		mPhoneBoxMap.put(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);

		// Add all existing SCA call states received from server (maybe there are actual SCA calls)
		for (SharedCallAppearanceCallInfo changedSipSharedCallAppearenceCallInfo : callsList) {
			// Each server call is merged by appearance number, so real calls overwrite the
			// placeholders.
			phoneBox.addOrUpdateCall(getPhoneBoxCall(newSubEvent.getSipSharedCallAppearanceHandle(), changedSipSharedCallAppearenceCallInfo));
		}
		// Observers hear about the box only once it is fully populated.
		fireOnPhoneBoxAdded(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);
	}

	@Override
	public void onSharedCallAppearanceSubscriptionEndedEvent(SipSca sipSca,
			SharedCallAppearanceSubscriptionEndedEvent subEndedEvent) {
		Log.d(LOG_TAG, "onSharedCallAppearanceSubscriptionEndedEvent, remote line handle: " + subEndedEvent.getSipSharedCallAppearanceHandle());
		// Observers are told the box is gone, but the entry stays in mPhoneBoxMap and
		// mMonitoredLineMap.
		fireOnPhoneBoxRemoved(subEndedEvent.getSipSharedCallAppearanceHandle());
	}

	/**
	 * Happens when SIP SCA subscription state changes.
	 */
	@Override
	public void onSharedCallAppearanceSubscriptionStateChangedEvent(SipSca sipSca,
			SharedCallAppearanceSubscriptionStateChangedEvent stateChangedEvent) {
		Log.d(LOG_TAG, "onSharedCallAppearanceSubscriptionStateChangedEvent, remote line handle: " + stateChangedEvent.getSipSharedCallAppearanceHandle());

	}

	/**
	 * Happens when SIP SCA call state changes
	 */
	@Override
	public void onSharedCallAppearanceStateChangedEvent(SipSca sipSca,
			SharedCallAppearanceStateChangedEvent stateChangedEvent) {

		Log.d(LOG_TAG, "onSharedCallAppearanceStateChangedEvent, remote line handle: " + stateChangedEvent.getSipSharedCallAppearanceHandle() + ", sca.handle(): " + sipSca.handle());
		// State changes for a line whose new-subscription event never arrived are only logged.
		PhoneBox phoneBox = mPhoneBoxMap.get(stateChangedEvent.getSipSharedCallAppearanceHandle());
		if (phoneBox == null) {
			Log.e(LOG_TAG, "phone box is null, should be created at this point");
		} else {

			// Every call in the line's current state is reconverted; getPhoneBoxCall updates
			// existing appearances in place and creates the rest.
			List<SharedCallAppearanceCallInfo> callsList = sipSca.getLineState(stateChangedEvent.getSipSharedCallAppearanceHandle()).getCallsList();
			for (SharedCallAppearanceCallInfo changedSipSharedCallAppearenceCallInfo : callsList) {
				phoneBox.addOrUpdateCall(getPhoneBoxCall(stateChangedEvent.getSipSharedCallAppearanceHandle(), changedSipSharedCallAppearenceCallInfo));
			}
			// One update notification per event, sent after all calls are merged.
			fireOnPhoneBoxUpdated(stateChangedEvent.getSipSharedCallAppearanceHandle(), phoneBox);
		}
	}

	/**
	 * Called when an error occurs for a shared call appearance.
	 */
	@Override
	public void onErrorEvent(SipSca sipSca,
			ErrorEvent errorEvent) {
		Log.d(LOG_TAG, "onErrorEvent for line: " + errorEvent.getSipSharedCallAppearanceHandle() + ", error: " + errorEvent.getErrorText() );
	}

	@Override
	public void onSharedCallAppearanceMakeExclusiveSuccessEvent(SipSca sipSca,
			SharedCallAppearanceMakeExclusiveSuccessEvent newSubEvent) {
		Log.d(LOG_TAG, "onSharedCallAppearanceMakeExclusiveSuccessEvent, remote line handle: " + newSubEvent.getSipSharedCallAppearanceHandle());
		// Success is handled like a state change (refresh all calls, fire update) and then the
		// exclusive-success callback follows.
		PhoneBox phoneBox = mPhoneBoxMap.get(newSubEvent.getSipSharedCallAppearanceHandle());
		if (phoneBox == null) {
			Log.e(LOG_TAG, "phone box is null, should be created at this point");
		} else {
			List<SharedCallAppearanceCallInfo> callsList = sipSca.getLineState(newSubEvent.getSipSharedCallAppearanceHandle()).getCallsList();

			for (SharedCallAppearanceCallInfo changedSipSharedCallAppearenceCallInfo : callsList) {
				phoneBox.addOrUpdateCall(getPhoneBoxCall(newSubEvent.getSipSharedCallAppearanceHandle(), changedSipSharedCallAppearenceCallInfo));
			}

			fireOnPhoneBoxUpdated(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);
			// The update fires before the success callback, so observers see the refreshed box
			// when they handle success.
			fireOnScaMakeExclusiveSuccess(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);
		}
	}

	@Override
	public void onSharedCallAppearanceMakeExclusiveFailureEvent(SipSca sipSca,
			SharedCallAppearanceMakeExclusiveFailureEvent newSubEvent) {
		Log.d(LOG_TAG, "onSharedCallAppearanceMakeExclusiveFailureEvent, remote line handle: " + newSubEvent.getSipSharedCallAppearanceHandle());
		PhoneBox phoneBox = mPhoneBoxMap.get(newSubEvent.getSipSharedCallAppearanceHandle());
		if (phoneBox == null) {
			Log.e(LOG_TAG, "phone box is null, should be created at this point");
		} else {
			List<SharedCallAppearanceCallInfo> callsList = sipSca.getLineState(newSubEvent.getSipSharedCallAppearanceHandle()).getCallsList();
			for (SharedCallAppearanceCallInfo changedSipSharedCallAppearenceCallInfo : callsList) {
				phoneBox.addOrUpdateCall(getPhoneBoxCall(newSubEvent.getSipSharedCallAppearanceHandle(), changedSipSharedCallAppearenceCallInfo));
			}
			fireOnPhoneBoxUpdated(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);
			// Same order as on success: refreshed box first, then the failure callback.
			fireOnScaMakeExclusiveFailure(newSubEvent.getSipSharedCallAppearanceHandle(), phoneBox);
		}
	}

	/**
	 * Convert SharedCallAppearanceCallInfo object to PhoneBoxCall.
	 * If there is an existing PhoneBoxCall object in the phone box then it is used
	 * for the PhoneBoxCall object to be returned (to ensure to keep account of call duration).
	 * 
	 * @param sharedCallAppearenceCallInfo
	 * @return
	 */
	private PhoneBoxCall getPhoneBoxCall(String sipSharedCallAppearenceHandle,
			SharedCallAppearanceCallInfo sharedCallAppearenceCallInfo) {

		// The identities, dialog id, call id and replaces call id are read from the SDK dialog;
		// only the dialog id, identities and URIs are stored, and the call ids only go to the log.
		NameAddress remoteNameAddress = sharedCallAppearenceCallInfo.getDialog().getRemoteParticipant().getIdentity();
		NameAddress localNameAddress = sharedCallAppearenceCallInfo.getDialog().getLocalParticipant().getIdentity();
		
		String remoteDisplayName = remoteNameAddress.getDisplayName();
		String localDisplayName = localNameAddress.getDisplayName();
		
		String remoteLineUri = remoteNameAddress.getAddress();
		String localLineUri = localNameAddress.getAddress();
				
		String dialogId = sharedCallAppearenceCallInfo.getDialog().getId();
		String callId = sharedCallAppearenceCallInfo.getDialog().getDialogId().getCallId();
		String replacesCallId = sharedCallAppearenceCallInfo.getDialog().getReplaces().getCallId();
		
		PhoneBoxCall retVal = null;
		// An existing PhoneBoxCall with the same appearance number is reused so that its start
		// timestamp and linked call data id survive updates.
		PhoneBox phoneBox = mPhoneBoxMap.get(sipSharedCallAppearenceHandle);
		if (phoneBox != null) {
		    retVal = phoneBox.getCall(sharedCallAppearenceCallInfo.getDialog().getAppearance());
		}
		
		// When reused, the object already inside the phone box is changed in place, so the box
		// reflects the new state even before addOrUpdateCall runs.
		if (retVal != null) {
			EPhoneBoxCallState oldState = retVal.getState();
			EPhoneBoxCallState newState = getCallState(sharedCallAppearenceCallInfo);
			
			// The state and timestamp change only on an actual state change; identities and the
			// dialog id are refreshed every time.
			if (retVal.getState() != newState) {
				// The existing phone box call object is used to return an updated phone box call object.
			    retVal.setState(newState);
			    
			    if (oldState != null) {
			    	// Each flag is true when either side of the transition is that state.
			    	// ACTIVE_REMOTE to LOCAL_HOLD keeps the timer, while INCOMING to ACTIVE_LOCAL
			    	// restarts it.
			    	boolean bothHold = ((oldState == EPhoneBoxCallState.LOCAL_HOLD) || (newState == EPhoneBoxCallState.LOCAL_HOLD));
			    	boolean bothExclusive = ((oldState == EPhoneBoxCallState.EXCLUSIVE) || (newState == EPhoneBoxCallState.EXCLUSIVE));
			    	boolean bothParked = ((oldState == EPhoneBoxCallState.PARKED) || (newState == EPhoneBoxCallState.PARKED));

			    	if (!bothHold && !bothExclusive && !bothParked && (oldState != newState)) {
			    		// Change of state without transition from/to hold, exclusive or parked
			    		// -> reset call start timestamp
						retVal.setCallStartTimestamp(System.currentTimeMillis());
			    	}
			    }
			}
			// The identities are overwritten on each event so they follow transfers and answering
			// on the shared line.
			retVal.setDialogId(dialogId);

			retVal.setLocalLineUri(localLineUri);
			retVal.setLocalUser(localDisplayName);
			retVal.setRemoteLineUri(remoteLineUri);
			retVal.setRemoteUser(remoteDisplayName);
			
		} else {
			// A new phone box call object is created and returned if there is no such
			// phone box call object in the phone box
			retVal = new PhoneBoxCall(sharedCallAppearenceCallInfo.getDialog().getAppearance(),
					getCallState(sharedCallAppearenceCallInfo), dialogId, localDisplayName, localLineUri,
					remoteDisplayName, remoteLineUri);
			// A new call's timestamp starts now; the appearance is set explicitly besides being
			// passed to the constructor.
			retVal.setAppearance(sharedCallAppearenceCallInfo.getDialog().getAppearance());
			retVal.setCallStartTimestamp(System.currentTimeMillis());
		}
		// The exclusive flag is refreshed on both paths, independent of the derived state.
		boolean isExclusive = sharedCallAppearenceCallInfo.getDialog().getExclusive();
		retVal.setExclusive(isExclusive);
		Log.d(LOG_TAG, "getPhoneBoxCall , remoteDisplayName: " + remoteDisplayName + 
				", remoteLineUri: " + remoteLineUri +
				", localDisplayName: " + localDisplayName + 
				", localLineUri: " + localLineUri + 
				", isExclusive: " +isExclusive + 
				", appearance: " + sharedCallAppearenceCallInfo.getDialog().getAppearance() +
				", dialogId: " + dialogId + 
				", callId: " + callId + 
				", replacesCallId: " + replacesCallId);
		
		return retVal;
	}

	/**
	 * Parses boolean value from string
	 * @param value
	 * @return
	 */
	boolean parseBoolean (String value) {
		// "1" or any case-insensitive "true" count as true; everything else, including "", is
		// false, and a null value would throw.
		return value.equals("1") || Boolean.parseBoolean(value);
	}

	@Override
	public List<MonitoredLine> getAllMonitoredLines() {
		List<MonitoredLine> retVal = new ArrayList<MonitoredLine>();

		// With the feature disabled the list is empty even if lines were parsed earlier.
		if(!mSettingsCtrl.getBool(ESetting.ScaAllowFeature)){
			return retVal;
		}

		List<String> list = mSettingsCtrl.getList(ESetting.ScaMonitoredLines, String.class);
		if((list == null || list.isEmpty())){
			return retVal;
		}
		// Returns the lines parsed by startSubscription as a new list; before a subscription has
		// been started this list is empty.
		retVal.addAll(mMonitoredLineMap.values());
		return retVal;
	}

	@Override
	public MonitoredLine getMonitoredLine(String aMonitoredLineHandle) {
		// The key is the normalized SIP URI built by parseMonitoredLine.
		return mMonitoredLineMap.get(aMonitoredLineHandle);
	}

	/**
	 * Determines EPhoneBoxCallState by state and direction of call
	 */
	private EPhoneBoxCallState getCallState(SharedCallAppearanceCallInfo sharedCallAppearenceCallInfo) {

		// Anything not matched below stays UNAVAILABLE.
		EPhoneBoxCallState retEEPhoneBoxCallState = EPhoneBoxCallState.UNAVAILABLE;

		int state = sharedCallAppearenceCallInfo.getDialog().getStateInfo().getState(); 
		String remoteUriHandle =  sharedCallAppearenceCallInfo.getSharedCallAppearanceHandle();		
		int direction = sharedCallAppearenceCallInfo.getDialog().getDirection(); 

		Log.d(LOG_TAG, "getCallState for line: " + remoteUriHandle + ", state: " + state + ", direction: " + direction + 
				", isHeld: " + sharedCallAppearenceCallInfo.getIsHeld() + ", isParked: " + sharedCallAppearenceCallInfo.getIsParked());


		// Precedence is local hold first, then parked or SCAP-held, then the dialog state; a held
		// call therefore reads LOCAL_HOLD even when it is also parked.
		if (sharedCallAppearenceCallInfo.getIsHeld()) {
			// The call has been locally put on hold
			// Ignoring the value of the isScapHeld attribute
			retEEPhoneBoxCallState = EPhoneBoxCallState.LOCAL_HOLD;

		} else {
			// All other states require this flag to be false
			

			MonitoredLine monitoredLine = mMonitoredLineMap.get(remoteUriHandle);

			// Parked and SCAP-held both map to PARKED; a provisioned line that forbids hold-join
			// downgrades it to PARKED_NO_ACTION. An unprovisioned line keeps PARKED.
			if (sharedCallAppearenceCallInfo.getIsParked() || sharedCallAppearenceCallInfo.getIsScapHeld()) {
				retEEPhoneBoxCallState = EPhoneBoxCallState.PARKED;
				// Only configuration can influence behavior here
				if (monitoredLine != null && !monitoredLine.isAllowHoldJoin()) {
					retEEPhoneBoxCallState = EPhoneBoxCallState.PARKED_NO_ACTION;
				}
			} else {
				// The numeric dialog state selects the case; values without a case leave
				// UNAVAILABLE.
				switch (state) {
				case 1140: {
					
					if (sharedCallAppearenceCallInfo.getDialog().getExclusive()) {
						retEEPhoneBoxCallState = EPhoneBoxCallState.EXCLUSIVE;
						
					} else {
						
							// Only these two direction values reach the local/remote split; if the
							// box or appearance is unknown the state stays UNAVAILABLE.
							if ((direction == 1310) 
									|| (direction == 1320) ) {
								
								// Outgoing or incoming active call
								// Is there a shared call appearance call connected to the phone box call?
								PhoneBox phoneBox = mPhoneBoxMap.get(sharedCallAppearenceCallInfo.getSharedCallAppearanceHandle());
								if (phoneBox != null) {
									PhoneBoxCall phoneBoxCall = phoneBox.getCall(sharedCallAppearenceCallInfo.getDialog().getAppearance());
									if (phoneBoxCall != null) {
										// The call data id was linked earlier by
										// onActiveRichConversationChanged or the scap actions; a
										// live CallData for it means this app is on the call.
										CallData callData = mCallManager.getCall(phoneBoxCall.getCallDataId());
									
										if (callData == null) {

											// No active call in this app is connected to the phone box call
											retEEPhoneBoxCallState = EPhoneBoxCallState.ACTIVE_REMOTE;
											// Does the phone box line configuration allow bridge in to the call?
											if (monitoredLine != null) {
												if (!monitoredLine.isAllowBridgeIn()) {
													// ACTIVE_REMOTE_NO_ACTION applies only when the line
													// is provisioned and forbids bridge-in; an
													// unprovisioned line stays ACTIVE_REMOTE.
													retEEPhoneBoxCallState = EPhoneBoxCallState.ACTIVE_REMOTE_NO_ACTION;
												}
											}
											
										} else {
											// An active call in this app is already connected to the phone box call
											retEEPhoneBoxCallState = EPhoneBoxCallState.ACTIVE_LOCAL;
										}
									}
								}
								
							} else {
								// Any other direction is unknown, leave it unavailable
								retEEPhoneBoxCallState = EPhoneBoxCallState.UNAVAILABLE;
							}
					}
					break;
				}
				
				// This state and the next one are only logged and keep UNAVAILABLE.
				case 1100: {
					Log.e(LOG_TAG, "DialogState_NotSpecified, direction: " + direction + ", remoteUriHandle: " + remoteUriHandle);
					break;
				}
				
				case 1110: {
					
					// Either direction yields UNAVAILABLE; the branch exists only to document
					// that.
					if ((direction == 1310) 
							|| (direction == 1320) ) {
						
						// Outgoing or incoming dialing/calling line
						// Leave it unavailable (the phone box will not change
						// its color in any way)
						retEEPhoneBoxCallState = EPhoneBoxCallState.UNAVAILABLE;
						
					} else {
						// ignore
					}
					break;
				}

				case 1120: {
					Log.e(LOG_TAG, "DialogState_Proceeding, direction: " + direction + ", remoteUriHandle: " + remoteUriHandle );
					break;
				}

				case 1130: {
					
					// The first direction value stays UNAVAILABLE, the second becomes INCOMING,
					// and any other value stays UNAVAILABLE.
					if (direction == 1310) {
						// Outgoing line
						// Leave it unavailable (the phone box will not change
						// its color in any way)
						retEEPhoneBoxCallState = EPhoneBoxCallState.UNAVAILABLE;
						
					} else if (direction == 1320) {
						// Incoming alerting line
						retEEPhoneBoxCallState = EPhoneBoxCallState.INCOMING;
					}
					break;
				}
				
				// Besides mapping to UNAVAILABLE, this case removes the pending rich conversation
				// of the box's focused call from the call manager, which means computing a state
				// can have this side effect.
				case 1150: {

					// The call is terminated
					// -> Remove a possibly connected alerting notification
					// of a shared call appearance call

					// Is there a shared call appearance call connected to the phone box call?
					PhoneBox phoneBox = mPhoneBoxMap.get(sharedCallAppearenceCallInfo.getSharedCallAppearanceHandle());
					if (phoneBox != null && phoneBox.getFocusedCall() != null) {
						// Remove the call from the list of active rich conversations
						mCallManager.removeActiveRichConversation(phoneBox.getFocusedCall().getCallDataId());
					}

					// Incoming idle line
					retEEPhoneBoxCallState = EPhoneBoxCallState.UNAVAILABLE;
					
					break;
				}

				default:
					break;
			}
		}
		}

		// Called from getPhoneBoxCall for every converted call, so this result drives the
		// timestamp rules there.
		return retEEPhoneBoxCallState;
	}

	@Override
	public ISharedCallAppearanceCtrlActions getEvents() {
		return this;
	}

	@Override
	public int makeCall(String monitoredLine, String remoteUri) {
		// The same media direction and type values are used for every call this controller starts,
		// and the call manager then applies the account's encryption mode.
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		mCallManager.applyEncryptionMode(mActiveSipAcc, mediaInfo);

		String remoteUriToCall = prepareSipUriString(mActiveSipAcc.getSettings().getDomain(), remoteUri, false);
		int call = mSca.makeCall(monitoredLine, remoteUriToCall, mediaInfo);
		// The SDK call handle and monitored line are given to the call manager so it can associate
		// the new call with this shared line.
		mCallManager.setScaCallHandle(call);
		mCallManager.setScaCallMonitorLine(monitoredLine);
		return call;
	}

	@Override
	public void makeExclusive(String sipSharedCallAppearanceHandle, int appearance, boolean requestOn) {
		Log.d(LOG_TAG, "makeExclusive, scaHandle: " + sipSharedCallAppearanceHandle + ", appearance: " + appearance + ", exclusive: " + requestOn);
		// The result arrives asynchronously as a make-exclusive success or failure event.
		mSca.makeExclusive(sipSharedCallAppearanceHandle, appearance, requestOn);
	}

	@Override
	public void scapHold(String sipSharedCallAppearanceHandle, int appearenceId) {
		Log.d(LOG_TAG, "scapHold: " + sipSharedCallAppearanceHandle);
		mSca.scapHold(sipSharedCallAppearanceHandle, appearenceId);
	}

	@Override
	public String getSelectedMonitoredLine() {
		return mSelectedMonitoredLine;
	}

	@Override
	public void setSelectedMonitoredLine(String aSelectedMonitoredLine) {
		// Stored first, then broadcast, so observers that call getSelectedMonitoredLine see the
		// new value.
		mSelectedMonitoredLine = aSelectedMonitoredLine;
		fireOnSelectedMonitoredLineChanged(aSelectedMonitoredLine);		
	}

	@Override
	public int makeConferenceCall(String conferenceUri, int participant1Id, int participant2Id) {
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		mCallManager.applyEncryptionMode(mActiveSipAcc, mediaInfo);
		
		CallFeatureListener listener = new CallFeatureListener() {
			@Override
			public void featureCompleted(CallFeatureEvent event) {
				Log.i(LOG_TAG, "Conference DONE");
			}
		};
		
		// The conference is created with no extra arguments; the two existing calls are joined by
		// connectServerConference, and the listener only logs completion.
		List<String> arrArguments = new ArrayList<String>();
		int conferenceHandle = mSca.makeConferenceCall(conferenceUri, arrArguments, mediaInfo);
		mCallManager.connectServerConference(participant1Id, participant2Id, listener, conferenceHandle);
		return conferenceHandle;
	}

	@Override
	public int scapBridgeIn(String scaHandle, int appearence) {
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		mCallManager.applyEncryptionMode(mActiveSipAcc, mediaInfo);
		// The SDK call handle is registered as the bridge-in call and then linked to the phone box
		// call below.
		int callId = mSca.scapBridgeIn(scaHandle, appearence, mediaInfo);
		mCallManager.setScaBridgeInHandle(callId);

		// The phone box and the appearance must exist for this handle; otherwise dereferencing
		// them throws NullPointerException after the SDK call has already started.
		PhoneBox phoneBox = mPhoneBoxMap.get(scaHandle);
		PhoneBoxCall phoneBoxCall = phoneBox.getCall(appearence);
		// Linking the new call id makes getCallState report ACTIVE_LOCAL for this appearance on
		// the next update.
		phoneBoxCall.setCallDataId(callId);
		
		// Mark all other calls on this device as on-hold
		setOnHoldOtherCalls(callId);
		
		return callId;
	}

	@Override
	public int scapJoin(String scaHandle, int appearence) {
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		mCallManager.applyEncryptionMode(mActiveSipAcc, mediaInfo);
		// Same flow as bridge-in: start the SDK operation, register the handle, link it to the
		// appearance, then hold the other calls.
		int callId = mSca.scapJoin(scaHandle, appearence, mediaInfo);
		mCallManager.setScaJoinHandle(callId);
		
		PhoneBox phoneBox = mPhoneBoxMap.get(scaHandle);
		PhoneBoxCall phoneBoxCall = phoneBox.getCall(appearence);
		phoneBoxCall.setCallDataId(callId);
		
		// Mark all other calls on this device as on-hold
		setOnHoldOtherCalls(callId);
		
		return callId;
	}
	
	@Override
	public int scapUnhold(String scaHandle, int appearence) {
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaDirection(1);
		mediaInfo.setMediaType(1);
		mCallManager.applyEncryptionMode(mActiveSipAcc, mediaInfo);
		// Unhold is registered with the call manager through setScaJoinHandle, the same method
		// scapJoin uses.
		int callId = mSca.scapUnhold(scaHandle, appearence, mediaInfo);
		mCallManager.setScaJoinHandle(callId);
		
		PhoneBox phoneBox = mPhoneBoxMap.get(scaHandle);
		PhoneBoxCall phoneBoxCall = phoneBox.getCall(appearence);
		phoneBoxCall.setCallDataId(callId);
		
		// Mark all other calls on this device as on-hold
		setOnHoldOtherCalls(callId);
		
		return callId;
	}

	@Override
	public void answerCall(PhoneBox aPhoneBox) {
		// The box needs a focused call; a null focused call throws NullPointerException here.
		Log.d(LOG_TAG, "answerCall::callId: " + aPhoneBox.getFocusedCall().getCallDataId()
	    		+ ", mPhoneCtrl.getCallCount(): " + mPhoneController.getCallCount());
    	// Answering works only while a pending rich conversation exists for the focused call's
    	// data id; otherwise nothing happens.
    	ActiveRichConversation activeRichConversation = mCallManager.getActiveRichConversation(aPhoneBox.getFocusedCall().getCallDataId());
    	if(activeRichConversation != null){
		    // The pending conversation must carry a new-conversation event, because its remote
		    // address, display name, alert info and local address fill the CallData.
		    CallData callData = new CallData(activeRichConversation.getConversation().handle(), activeRichConversation.getNewConversationEvent().getRemoteAddress(),
		    		activeRichConversation.getNewConversationEvent().getRemoteDisplayName());
		    Log.d(LOG_TAG, "callData: " + callData.getCallId() + " " + activeRichConversation.getNewConversationEvent().getAutoAnswer());
		    
		    callData.setCallType(ECallType.Sca);
		    callData.setCallState(ECallStates.STATE_EARLY);
		    callData.setPrevCallState(ECallStates.STATE_NULL);
		    callData.setDirection(0);
		    callData.setCallId(activeRichConversation.getConversation().handle());
		    callData.setAlertInfoHeader(activeRichConversation.getNewConversationEvent().getAlertInfoHeader());
		    callData.setCallMonitorBoxId(activeRichConversation.getNewConversationEvent().getLocalAddress());
		    
		    callData.setAccountNickname(mRegManager.getAccount(mActiveSipAcc).getStr(EAccSetting.Nickname));
		    Log.d(LOG_TAG, "evt.getAlertInfoHeader(): " + activeRichConversation.getNewConversationEvent().getAlertInfoHeader() );
		    // The call is added to the call manager before its pending conversation is removed, so
		    // it is kept throughout in one list or the other.
		    mCallManager.addCall(callData, activeRichConversation.getConversation());
		    mCallManager.removeActiveRichConversation(aPhoneBox.getFocusedCall().getCallDataId());
		    
		    // Other calls are held before the phone controller accepts this one.
		    setOnHoldOtherCalls(aPhoneBox.getFocusedCall().getCallDataId());
		    
		    mPhoneController.incomingVoipCallAccepted(aPhoneBox.getFocusedCall().getCallDataId());
    	}
	}

	@Override
	public HashMap<String, PhoneBox> getAllPhoneBoxes() {
		// Returns the live map, not a copy, so callers share and can change this controller's
		// state.
		return mPhoneBoxMap;
	}
	
	/**
	 * Puts every other call that is not already on hold on hold and records which call forced it,
	 * so those holds can be traced back to callId.
	 */
	private void setOnHoldOtherCalls(int callId) {
		List<CallData> callDatas = mCallManager.getCalls();
		if ( callDatas.size() > 0 ) {
			for ( CallData cd : callDatas ) {
				if ( cd.getCallId() != callId )  {
					// Calls already on hold are skipped so their hold is not marked as forced.
					if (!cd.getOnHold()) {
					    cd.setForcedHoldByVOIPCall(true);
					    cd.setForcedHoldByVOIPCallId(callId);
				        // The hold goes through the phone controller, using the id of the call
				        // being held.
				        mPhoneController.hold(cd.getCallId());
					}
				} 
			}
		}
	}
}
