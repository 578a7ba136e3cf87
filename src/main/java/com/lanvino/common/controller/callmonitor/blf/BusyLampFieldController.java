/*
 * Watches remote SIP lines through busy lamp field subscriptions and turns their line-state events
 * into PhoneBox and PhoneBoxCall models that observers receive. Nothing is wired up unless the
 * FeatureBusyLampField setting is on when onStartCtrl runs; the controller then registers as an
 * accounts observer. When a SIP account reports Registered, accountConnected gets the SDK API and
 * registers this class as its handler, and startSubscription builds the barge-in settings and
 * subscribes to the provisioned lines. The SDK callbacks fill and update mPhoneBoxMap, which
 * answerCall and joinCall later read. mSettings must exist before any line event arrives, because
 * every PhoneBoxCall copies its allowed modes from it.
 */
package com.lanvino.common.controller.callmonitor.blf;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.MonitoredLine;
import com.lanvino.common.controller.callmonitor.data.EPhoneBoxCallState;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.internal.SetUtils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipBusyLampField;
import com.rendator.sdk.SipBusyLampFieldApi;
import com.rendator.sdk.handler.SipBusyLampFieldHandler;
import com.rendator.sdk.pb.Busylampfield;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own actions interface (getEvents returns this), as the SDK event handler and as an
 * accounts observer; results reach observers only through notifyObserver.
 */
public class BusyLampFieldController extends RCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions>
	implements IAccountsCtrlObserver, IBusyLampFieldCtrlActions, SipBusyLampFieldHandler {

	
	private static final String              LOG_TAG                     = BusyLampFieldController.class.getSimpleName();
	/**
	 * Splits a provisioned monitored-line entry into SIP URI and optional label, so
	 * "1234##Reception" gives URI "1234" and label "Reception".
	 */
	private static final String              DELIMITER                   = "##";

	private SipBusyLampFieldApi              mBusyLampFiledApi;
	private RegistrationManager              mRegManager;
	private ISettingsCtrlActions             mSettingsCtrl;
	private IPhoneCtrlEvents                 mPhoneController;
	private CallManager                      mCallManager;
	/**
	 * Keyed by the remote line handle from SDK events; filled on a new subscription and read by
	 * the state-change handler, answerCall and joinCall.
	 */
	private HashMap<String, PhoneBox>        mPhoneBoxMap;
	/**
	 * Keyed by the normalized SIP URI that parseMonitoredLine produces; a subscription event whose
	 * handle equals that URI takes its box label from here.
	 */
	private HashMap<String, MonitoredLine>   mMonitoredLineMap;

	/**
	 * The subscription created in startSubscription; it is ended on disconnect and carries the
	 * answer and join requests.
	 */
	private SipBusyLampField                 mBlf;
	private SipAccount                       mActiveSipAcc;

	private IController                      mController;
	/**
	 * Barge-in and silent-alert permissions; getPhoneBoxCall reads them for every call it builds.
	 */
	private Busylampfield.BusyLampFieldRemoteLineSetSettings mSettings;

	/**
	 * Only allocates the maps; the collaborators are fetched in onStartCtrl.
	 */
	public BusyLampFieldController() {
		mPhoneBoxMap = new HashMap<String, PhoneBox>();
		mMonitoredLineMap = new HashMap<String, MonitoredLine>();
	}
	
	public void onVpnConnectionFailed(int error, String desc) {
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		// Stored first because checkFeature reads the settings through mController.
		mController = aController;
		
		// With the feature off, no collaborators are fetched and no account events arrive, so the
		// controller stays idle.
		if (checkFeature()) {
			mRegManager = SipStackManager.getInstance().getRegistrationManager();
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			mSettingsCtrl = mController.getSettingsCtrl().getEvents();
			mPhoneController = aController.getPhoneCtrl().getEvents();
			mCallManager = SipStackManager.getInstance().getCallManager();
		}
	}

	@Override
	public void onReadyCtrl() {
	}


	@Override
	public void onDestroyCtrl() {
		// Matches onStartCtrl, which attached the observer only under the same feature check.
		if (checkFeature()) {
			mController.getAccountsCtrl().getObservable().detachObserver(this);
		}
		if (mBusyLampFiledApi != null) {
			mBusyLampFiledApi.removeHandler(this);
			mBusyLampFiledApi = null;
		}
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Only SIP accounts count. Registered starts monitoring; any other status stops it, but
		// only for the account now in use, matched by user name against mActiveSipAcc.
		if ((aAccount.getType() == EAccountType.Sip) && checkFeature()) {
			if (aAccount.getAccountStatus() == EAccountStatus.Registered) {
				// Every Registered event runs this again, which replaces mActiveSipAcc and creates
				// a new subscription.
				accountConnected(aAccount);

			} else if ((mActiveSipAcc != null) && aAccount.getStr(EAccSetting.UserName).equals(mActiveSipAcc.getSettings().getUsername())) {
				accountDisconnected();
			}
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aInfo) { // Not used
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) { // Not used
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) { // Not used
	}

	private void accountConnected(Account aAccount) {
		mActiveSipAcc = mRegManager.getSipAccount(aAccount);
		if (mActiveSipAcc == null) {
			Log.e(LOG_TAG, "No Active Sip Account");
			return;
		}
		// The handler is added before startSubscription, so events from the subscription it starts
		// reach this class.
		mBusyLampFiledApi = SipBusyLampFieldApi.get(mActiveSipAcc);
		if (mBusyLampFiledApi != null) {
			mBusyLampFiledApi.addHandler(this);
			startSubscription();
		} else {
			//TODO: fire callback error
			Log.e(LOG_TAG, "Can not get mBusyLampFieldApi object for sip account " + mActiveSipAcc.toString());
		}
	}

	private void accountDisconnected() {
		// The subscription is ended before the handler is removed and the account reference
		// dropped.
		if (mBlf != null) {
			mBlf.end();
		}
		
		if (mBusyLampFiledApi != null) {
			mBusyLampFiledApi.removeHandler(this);
		}
		mBusyLampFiledApi = null;
		mActiveSipAcc = null;

		//Remove Phoneboxes from UI
		ICallMonitorActions callMonitorCtrl = mController.getCallMonitorCtrl().getEvents();
		// Phone boxes are cleared through the call monitor controller rather than through this
		// controller's observers.
		callMonitorCtrl.clearAllMonitoringData();
		
	}
	
	/**
	 * Reads the setting on each call, so the result follows the current settings.
	 */
	private boolean checkFeature() {
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		return settings.getBool(ESetting.FeatureBusyLampField);
	}
	
	// TODO: this is just for testing
	private void createTestData() {
		if (mBusyLampFiledApi != null) {
			// Allows all three barge-in modes and silent alert, then subscribes to two fixed
			// remote lines.
			mSettings = new Busylampfield.BusyLampFieldRemoteLineSetSettings();
			mSettings.addAllowedBargeInModes(2); // listen
			mSettings.addAllowedBargeInModes(0); // normal
			mSettings.addAllowedBargeInModes(1); // whisper
			mSettings.setAllowedSilentAlertMode(true);
			mBlf = mBusyLampFiledApi.newSipBusyLampField(mSettings);

			mBlf.addRemoteLine("sip:+15550100000@lab.example");
			mBlf.addRemoteLine("sip:+15550100005@lab.example");
			mBlf.start();
		}
	}

	@Override
	public void onErrorEvent(SipBusyLampField arg0, Busylampfield.BusyLampFieldEvents.ErrorEvent arg1) {
			// Errors are only logged; observers are not told.
			Log.d(LOG_TAG, "onErrorEvent for line: " + arg1.getRemoteLine() +
			", error: " + arg1.getErrorText());
		}

	@Override
	public void onRemoteLineNewSubscriptionEvent(SipBusyLampField arg0, final Busylampfield.BusyLampFieldEvents.RemoteLineNewSubscriptionEvent aEvent) {
		Log.d(LOG_TAG, "onRemoteLineNewSubscriptionEvent, remote line handle: " + aEvent.getRemoteLineHandle());
		// The label defaults to the raw handle and is replaced by the provisioned label when the
		// handle matches a URI stored by parseMonitoredLine.
		String boxLabel = aEvent.getRemoteLineHandle();
		MonitoredLine ml = mMonitoredLineMap.get(aEvent.getRemoteLineHandle());
		if (ml != null) {
			boxLabel = ml.getLabel();
		}
		PhoneBox phoneBox = new PhoneBox(aEvent.getRemoteLineHandle(), "BLF", boxLabel, PhoneBox.EPhoneBoxType.BLF);      
		// The line's current calls are read so that a new box already shows calls in progress.
		List <Busylampfield.BusyLampFieldRemoteLineCallInfo> lst = arg0.getLineState(aEvent.getRemoteLineHandle()).getCallsList();
		
		// Stored before the loop so that getPhoneBoxCall finds this box when it looks up existing
		// calls by dialog id.
		mPhoneBoxMap.put(aEvent.getRemoteLineHandle(), phoneBox);
		for(int i = 0; i < lst.size(); i++) {
			Busylampfield.BusyLampFieldRemoteLineCallInfo call = lst.get(i);
			PhoneBoxCall boxCall = getPhoneBoxCall(aEvent.getRemoteLineHandle(), call);
			// Every reported call is added here, including calls mapped to UNAVAILABLE; the
			// state-change handler removes those.
			phoneBox.addOrUpdateCall(boxCall);
			Log.d(LOG_TAG,  "New Subscription Event, call state: " + boxCall.getState());
		}
		
		fireOnPhoneBoxAdded(aEvent.getRemoteLineHandle(), phoneBox);
	}

	@Override
	public void onRemoteLineStateChangedEvent(SipBusyLampField arg0, Busylampfield.BusyLampFieldEvents.RemoteLineStateChangedEvent aEvent) {
		Log.d(LOG_TAG,  "onRemoteLineStateChangedEvent remote line: " + aEvent.getRemoteLineHandle());
		// Relies on the box that onRemoteLineNewSubscriptionEvent created for this handle.
		PhoneBox phoneBox = mPhoneBoxMap.get(aEvent.getRemoteLineHandle());
		List <Busylampfield.BusyLampFieldRemoteLineCallInfo> lst = arg0.getLineState(aEvent.getRemoteLineHandle()).getCallsList();

		// Dialog ids present in the latest line state; anything else in the box is stale.
		Set<String> foundDialogIds = new HashSet<String>();
		
		for(int i = 0; i < lst.size(); i++) {
			Busylampfield.BusyLampFieldRemoteLineCallInfo call = lst.get(i);
			PhoneBoxCall phoneBoxCall = getPhoneBoxCall(aEvent.getRemoteLineHandle(), call);
			if(phoneBoxCall.getState() != null) {
				phoneBox.addOrUpdateCall(phoneBoxCall);
				foundDialogIds.add(call.getDialog().getId());
			}
		}
		
		Set<String> existingDialogIds = new HashSet<String>();
		Set<String> idleDialogs = new HashSet<String>();
		Set<String> allDialogIds = new HashSet<String>();
		
		// Collects every dialog id the box now holds, and separately those whose state is
		// UNAVAILABLE.
		for (PhoneBoxCall box : phoneBox.getCalls()) {
			allDialogIds.add(box.getDialogId());
			if(box.getState() == EPhoneBoxCallState.UNAVAILABLE) {
				idleDialogs.add(box.getDialogId());
			}
			existingDialogIds.add(box.getDialogId());
		}
		
		// Drops calls that the SDK no longer reports. For example, if the box holds A, B and C and
		// the SDK lists only A and B, C is removed; if B mapped to UNAVAILABLE, the next loop
		// removes it too and observers see only A.
		Set<String> diffIds = SetUtils.difference(allDialogIds, foundDialogIds);
		for(String item : diffIds) {
			phoneBox.removeCall(item);
		}
		
		for(String id : idleDialogs) {
			//calls are removed in case of unavailable state
			phoneBox.removeCall(id);
		}
		
		// One update carrying the whole box is sent per state change rather than per-call events.
		fireOnPhoneBoxUpdated(aEvent.getRemoteLineHandle(), phoneBox);
	}

	/**
	 * Hold and park take precedence over the dialog state. Otherwise only early and confirmed
	 * dialogs yield a visible state, and every other or unknown state value leaves the UNAVAILABLE
	 * default.
	 */
	private EPhoneBoxCallState getCallState(Busylampfield.BusyLampFieldRemoteLineCallInfo aCall) {
		EPhoneBoxCallState dialogState = EPhoneBoxCallState.UNAVAILABLE;
		int callState = aCall.getDialog().getStateInfo().getState();
		String number = aCall.getRemoteLineHandle();
		int dialogDirection = aCall.getDialog().getDirection();
		Log.d(LOG_TAG,  "getCallState for line: " + number + ", state: " + callState + ", direction: " + dialogDirection + ", isHeld: " + aCall.getIsHeld() + ", isParked: " + aCall.getIsParked());
		
		// dialog directions: 1310 = initiator, 1320 = responder
		if (aCall.getIsHeld()) {
			dialogState = EPhoneBoxCallState.LOCAL_HOLD;
		} else if (aCall.getIsParked()) {
			dialogState = EPhoneBoxCallState.PARKED;
		} else {
			// Trying and proceeding both end as UNAVAILABLE: trying sets it only for an unknown
			// direction, and the default already holds it for the others.
			switch (callState) {
			case 1100: // not specified
				Log.e(LOG_TAG, "DialogState_NotSpecified, direction: " + dialogDirection + ", remoteUriHandle: " + number);
				dialogState = EPhoneBoxCallState.UNAVAILABLE;
				break;
			case 1110: // trying
				if (dialogDirection != 1310 && dialogDirection != 1320) {
					dialogState = EPhoneBoxCallState.UNAVAILABLE;
				}
				break;
			case 1120: // proceeding
				Log.e(LOG_TAG, "DialogState_Proceeding, direction: " + dialogDirection + ", remoteUriHandle: " + number);
				break;
			case 1130: // early
				// An early dialog maps to INCOMING when this side is responder, to BAR_ONLY_GREEN
				// when it is initiator, and to UNAVAILABLE otherwise.
				dialogState = dialogDirection == 1320 ?
						EPhoneBoxCallState.INCOMING :
							(dialogDirection == 1310 ?
									EPhoneBoxCallState.BAR_ONLY_GREEN :
										EPhoneBoxCallState.UNAVAILABLE);
				break;
			case 1140: // confirmed
				// A confirmed dialog with any other direction stays UNAVAILABLE.
				if ((dialogDirection == 1320) ||
						(dialogDirection == 1310)) {

					// When the phone's active call is a BLF or SCA call on this same dialog and
					// remote URI, the entry becomes UNAVAILABLE, so the state-change handler
					// removes it from the box.
					CallData ca = mPhoneController.getActiveCall();

					if ((ca != null) &&
							((ca.getCallType() == CallData.ECallType.Blf) || (ca.getCallType() == CallData.ECallType.Sca))) {
						// Check if active - BLF/SCA call with same remote party/participants as this item
						boolean sameRemoteParty = ((ca.getRemoteUri() != null) &&
								(ca.getDialogId() != null) &&
								(aCall.getDialog() != null) &&
								(ca.getRemoteUri().equals(number)) &&
								(ca.getDialogId().equals(aCall.getDialog().getDialogId())));
						//TODO: active call is not shown for now. Need to change this to EPhoneBoxCallState.ACTIVE_REMOTE if problem is found.
						dialogState = sameRemoteParty? EPhoneBoxCallState.UNAVAILABLE : EPhoneBoxCallState.ACTIVE_REMOTE;
					} else {
						// With no active BLF or SCA call, any confirmed dialog shows as a remote
						// active call.
						dialogState = EPhoneBoxCallState.ACTIVE_REMOTE;
					}
				}
				break;
			case 1150: // terminated
				dialogState = EPhoneBoxCallState.UNAVAILABLE;
				break;
			}
		}
		return dialogState;
	}

	
	/**
	 * Reuses the PhoneBoxCall already in the box for this dialog id, so the object observers hold
	 * is updated in place; otherwise it creates a new one.
	 */
	private PhoneBoxCall getPhoneBoxCall(String aRemoteLineHandle, Busylampfield.BusyLampFieldRemoteLineCallInfo aCall) {
		Phone.NameAddress remoteParticipant = aCall.getDialog().getRemoteParticipant().getIdentity(); 
		Phone.NameAddress localParticipant = aCall.getDialog().getLocalParticipant().getIdentity();
		
		String remoteUser = remoteParticipant.getDisplayName();
		String localUser = localParticipant.getDisplayName();
		String remoteUri = remoteParticipant.getAddress();
		String localUri = localParticipant.getAddress();
		String dialogId = aCall.getDialog().getId();
		String callId = aCall.getDialog().getDialogId().getCallId();
		String replacesCallId = aCall.getDialog().getReplaces().getCallId();
		
		PhoneBoxCall boxCall = null;
		PhoneBox pb = mPhoneBoxMap.get(aRemoteLineHandle);
		if (pb != null) {
			boxCall = pb.getCall(dialogId);
		}
		
		if (boxCall != null) {

			// Captured before setState so the start-time rule below can compare old and new
			// states.
			EPhoneBoxCallState prevCallState = boxCall.getState();
			EPhoneBoxCallState newCallState = getCallState(aCall);

			if(boxCall.getState() != newCallState) {
				boxCall.setState(newCallState);
			}
			
			// The timer restarts only on a real state change that involves neither hold, exclusive
			// nor parked. For example, INCOMING to ACTIVE_REMOTE restarts it, ACTIVE_REMOTE to
			// LOCAL_HOLD keeps it, and an unchanged state keeps it.
			if (prevCallState != null) {
				boolean isHold = ((prevCallState == EPhoneBoxCallState.LOCAL_HOLD) || (newCallState == EPhoneBoxCallState.LOCAL_HOLD));
				boolean isExclusive = ((prevCallState == EPhoneBoxCallState.EXCLUSIVE) || (newCallState == EPhoneBoxCallState.EXCLUSIVE));
				boolean isParked = ((prevCallState == EPhoneBoxCallState.PARKED) || (newCallState == EPhoneBoxCallState.PARKED));

				boolean stateUnChanged =  (prevCallState == newCallState);
				if (!(isHold || isExclusive || isParked || stateUnChanged)) {
					// Update call time if state changed and not from or to hold or exclusive (or to parked on & vice versa)
					boxCall.setCallStartTimestamp(System.currentTimeMillis());
				}
			}

			//update call info
			boxCall.setDialogId(dialogId);
			boxCall.setLocalLineUri(localUri);
			boxCall.setLocalUser(localUser);
			boxCall.setRemoteLineUri(remoteUri);
			boxCall.setRemoteUser(remoteUser);
		} else {
			// A call seen for the first time starts its timer now.
			boxCall = new PhoneBoxCall(aCall.getDialog().getAppearance(), getCallState(aCall), dialogId, 
					localUser, localUri, remoteUser, remoteUri);
			boxCall.setAppearance(aCall.getDialog().getAppearance());
			boxCall.setCallStartTimestamp(System.currentTimeMillis());
		}

		//TODO: this should be checked at some other place
		boolean isExclusive = aCall.getDialog().getExclusive();
		boxCall.setExclusive(isExclusive);
		boxCall.setAppearance(aCall.getDialog().getAppearance());
		
		//TODO: where should we check for allowed modes? Here???
		PhoneBoxCall.ECallActionMode modes[] = new PhoneBoxCall.ECallActionMode[mSettings.getNano().allowedBargeInModes.length];

		List<Integer> lst = new ArrayList<Integer>();
		for (int item : mSettings.getNano().allowedBargeInModes){
			lst.add(item);
		}
		int j = 0;
		PhoneBoxCall.ECallActionMode ebcm = PhoneBoxCall.ECallActionMode.BARGE_NORMAL;
		for(int i = 0; i < lst.size(); i++) {
			Integer mode = lst.get(i);
			if (mode == 0) {
				ebcm = PhoneBoxCall.ECallActionMode.BARGE_NORMAL;
			} else if (mode == 1) { 
				ebcm = PhoneBoxCall.ECallActionMode.BARGE_WHISPER;
			} else if (mode == 2) {
				ebcm = PhoneBoxCall.ECallActionMode.BARGE_LISTEN;
			}
			modes[j++] = ebcm;
			boxCall.setAllowedBargeInModes(modes);
			boxCall.setAllowedSilentAlertMode(mSettings.getNano().allowedSilentAlertMode);
		}
		
		
		Log.d(LOG_TAG, "getPhoneBoxCall " + 
				", remoteDisplayName: " + remoteUser + 
				", remoteLineUri: " + remoteUri +
				", localDisplayName: " + localUser +
				", localLineUri: " + localUri +
				", isExclusive: " + isExclusive +
				", appearance: " + aCall.getDialog().getAppearance() + 
				", dialogId: " + dialogId + 
				", callId: " + callId +
				", replacesCallId: " + replacesCallId);

		return boxCall;
	}

	/**
	 * Splits an entry at DELIMITER and, when the URI part is not empty, completes it with the
	 * login domain. With login domain D, "1234##Reception" becomes URI "sip:1234@D" with label
	 * "Reception". The result is stored under the normalized URI.
	 */
	private MonitoredLine parseMonitoredLine(String aUri) {
		Log.d(LOG_TAG, "parseMonitoredLine::listItem: " + aUri);
		String[] arr = aUri.split(DELIMITER);
		String sipUri = "";
		String label = "";
		if(arr.length > 0) {
			sipUri = arr[0];
		}

		if(arr.length > 1) {
			label = arr[1];
		}
		if (!TextUtils.isEmpty(sipUri)) {
			String logged = mActiveSipAcc.getSettings().getDomain();
			sipUri = prepareSipUriString(logged, sipUri, false);
		}
		MonitoredLine res = new MonitoredLine(sipUri, label);
		mMonitoredLineMap.put(sipUri, res);
		return res;
	}

	/**
	 * Subscribes only when the API exists, BlfAllowFeature is on and the monitored-line list is
	 * non-empty; otherwise mSettings and mBlf keep their previous values.
	 */
	private void startSubscription() {
		boolean allowFeature = mSettingsCtrl.getBool(ESetting.BlfAllowFeature);
		List<String> blfLines = mSettingsCtrl.getList(ESetting.BlfMonitoredLines, String.class);
		int limit = mSettingsCtrl.getInt(ESetting.BlfMaxNumberOfMonitoredLines);
		boolean allowListen = mSettingsCtrl.getBool(ESetting.BlfAllowListenBargeIn);
		boolean allowNormal = mSettingsCtrl.getBool(ESetting.BlfAllowNormalBargeIn);
		boolean allowWhisper = mSettingsCtrl.getBool(ESetting.BlfAllowWhisperBargeIn);
		boolean allowSilentAlert = mSettingsCtrl.getBool(ESetting.BlfAllowSilentAlert);

		if ((mBusyLampFiledApi != null && allowFeature) && (blfLines != null) && !blfLines.isEmpty()) {

			// Modes are added in the order listen, normal, whisper, which sets the order of the
			// arrays built in getPhoneBoxCall.
			mSettings = new Busylampfield.BusyLampFieldRemoteLineSetSettings();
			if (allowListen) {
				mSettings.addAllowedBargeInModes(2);
			}
			if (allowNormal) {
				mSettings.addAllowedBargeInModes(0);
			}
			if (allowWhisper) {
				mSettings.addAllowedBargeInModes(1);
			}
			mSettings.setAllowedSilentAlertMode(allowSilentAlert);
			
			// A new subscription object is created on each call.
			mBlf = mBusyLampFiledApi.newSipBusyLampField(mSettings);
			boolean somethingAdded = false;
			for(String item : blfLines) {
				MonitoredLine line = parseMonitoredLine(item);
				Log.d(LOG_TAG,  "monitoredLine.getSipUri(): " + line.getSipUri());
				String sipUri = line.getSipUri();

				if (!TextUtils.isEmpty(sipUri)) {
					// A URI lacking the "sip:" scheme or an "@" is completed with the login domain
					// before it is added.
					if ((!sipUri.contains("sip:")) || (!sipUri.contains("@"))) {
						String logged = mActiveSipAcc.getSettings().getDomain();
						sipUri = prepareSipUriString(logged, sipUri, false);
							
					Log.d(LOG_TAG,  "sipUri after prepare: " + sipUri);
					}
					mBlf.addRemoteLine(sipUri);
					somethingAdded = true;
				}
			}
			// start runs only when at least one non-empty line was added; empty entries are
			// skipped.
			if (somethingAdded) {
				mBlf.start();
			} else {
				Log.e(LOG_TAG,  "no lines to be monitored, wrong provisioning data");
			}
		}
	}

	/**
	 * Removes every "sip:", splits at the first "@" and rebuilds "sip:user@domain", using the
	 * URI's own domain when present and the login domain otherwise. With login domain D, "1234"
	 * gives "sip:1234@D" and "sip:1234@h" keeps h. With aInternational, every "+1" is removed, the
	 * login domain is always used and "+1" is prefixed; both calls here pass false.
	 */
	private String prepareSipUriString(String aLoginDomain, String aValue, boolean aInternational) {
		String uriDomain = "";
		String uriValue = aValue.replaceAll("sip:", "");

		if (aInternational) {
			uriValue = uriValue.replaceAll("\\+1", "");
		}
		if (uriValue.contains("@")) {
			uriDomain = uriValue.substring(uriValue.indexOf("@") + 1);
			uriValue = uriValue.substring(0, uriValue.indexOf("@"));
		}
		String domain = aInternational ? aLoginDomain : TextUtils.isEmpty(uriDomain) ? aLoginDomain : uriDomain;
		String prefix = aInternational ? "+1" : "";
		return ("sip:" + prefix + uriValue + "@" + domain);
	}

	private static final String SIP_PREFIX           = "sip:";
	private static final String INTERNATIONAL_PREFIX = "+1";
	private static final String REGEX_INTERNATIONAL_PREFIX = "\\+1";

	/**
	 * Each other call that is not already on hold is tagged as forced onto hold by this handle and
	 * then held; calls already on hold keep their tags.
	 */
	private void setOnHoldOtherCalls(int answeredCallId) {
		List <CallData> callsToHold = mCallManager.getCalls();
		if (callsToHold.size() > 0) {
			for (CallData callData : callsToHold) {
				// need to check whether this call id should be set onHold by BLF
				if ((callData.getCallId() != answeredCallId) && (!callData.getOnHold())){
					callData.setForcedHoldByVOIPCall(true);
					callData.setForcedHoldByVOIPCallId(answeredCallId);
					mPhoneController.hold(callData.getCallId());
				}
			}
		}
	}
	
	@Override
	public int answerCall(PhoneBox aPb) {
		Conversation.MediaInfo info = new Conversation.MediaInfo();
		info.setMediaDirection(1);
    	info.setMediaType(1);
	    // The account's encryption mode is applied to the media info before the request is made.
	    mCallManager.applyEncryptionMode(mActiveSipAcc, info);
		int callHandle = mBlf.answerCall(aPb.getFocusedCall().getLocalLineUri(), aPb.getFocusedCall().getDialogId(), info);
		Log.d(LOG_TAG, "handle: " + callHandle);
		mCallManager.setBlfCallHandle(callHandle);
		mCallManager.setBlfDialogId(aPb.getFocusedCall().getDialogId());
		// Every other call is held against the new handle.
		setOnHoldOtherCalls(callHandle);
		
		// store callHandle in focused call data id
		PhoneBoxCall focusedCall = mPhoneBoxMap.get(aPb.getCallMonitorHandle()).getCall(aPb.getFocusedCall().getDialogId());
		focusedCall.setCallDataId(callHandle);
		
		return callHandle;
	}

	
	@Override
	public int joinCall(String remoteLineHandle, String dialogId, final int bargeInMode, final int callType) {
		Conversation.MediaInfo info = new Conversation.MediaInfo();
		info.setMediaDirection(1);
    	info.setMediaType(1);
	    mCallManager.applyEncryptionMode(mActiveSipAcc, info);
		int callHandle = mBlf.joinCall(remoteLineHandle, dialogId, info, bargeInMode, callType);
		Log.d(LOG_TAG, "handle: " + callHandle);
		mCallManager.setBlfCallHandle(callHandle);
		mCallManager.setBlfDialogId(dialogId);
		setOnHoldOtherCalls(callHandle);
		
		// store callHandle in call data id
		PhoneBoxCall call = mPhoneBoxMap.get(remoteLineHandle).getCall(dialogId);
		call.setCallDataId(callHandle);
		
		return callHandle;
	}

	@Override
	public void onRemoteLineSubscriptionEndedEvent(SipBusyLampField arg0, Busylampfield.BusyLampFieldEvents.RemoteLineSubscriptionEndedEvent aEvent) {
		Log.d(LOG_TAG, "onRemoteLineSubscriptionEndedEvent: remote line handle: " +aEvent.getRemoteLineHandle());
		final String remoteLineHandle = aEvent.getRemoteLineHandle();
		fireOnPhoneBoxRemoved(remoteLineHandle);
	}

	@Override
	public void onRemoteLineSubscriptionStateChangedEvent(SipBusyLampField arg0, Busylampfield.BusyLampFieldEvents.RemoteLineSubscriptionStateChangedEvent aEvent) {
		// Subscription state changes are only logged.
		Log.d(LOG_TAG, "onRemoteLineSubscriptionStateChangedEvent new state: " + aEvent.getSubscriptionState());
	}

	@Override
	public IBusyLampFieldCtrlActions getEvents() {
		return this;
	}
	
	/**
	 * Each fire method wraps one observer callback in a notification action that notifyObserver
	 * passes to the observers; the final-captured arguments are shared by all of them.
	 */
	private void fireOnPhoneBoxAdded(final String aRemoteLineHandle, final PhoneBox pb) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxAdded(aRemoteLineHandle, pb);
			}
		});
	}

	private void fireOnPhoneBoxRemoved(final String aCallMonitorHandle) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxRemoved(aCallMonitorHandle);
			}
		});
	}

	private void fireOnPhoneBoxUpdated(final String aCallMonitorHandle, final PhoneBox aPhoneBox) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxUpdated(aCallMonitorHandle, aPhoneBox);
			}
		});
	}

	/**
	 * Call-level notifications carry the call-monitor handle with a single call or dialog id
	 * rather than the whole box.
	 */
	private void fireOnPhoneBoxCallAdded(final String aCallMonitorHandle, final PhoneBoxCall aPhoneBoxCall) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxCallAdded(aCallMonitorHandle, aPhoneBoxCall);
			}
		});
	}

	private void fireOnPhoneCallUpdated(final String aCallMonitorHandle, final PhoneBoxCall aPhoneBoxCall) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxCallUpdated(aCallMonitorHandle, aPhoneBoxCall);
			}
		});
	}

	private void fireOnPhoneCallDeleted(final String aCallMonitorHandle, final String aDialogId) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onPhoneBoxCallRemoved(aCallMonitorHandle, aDialogId);
			}
		});
	}
}
