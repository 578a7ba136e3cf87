/*
 * Commands such as dial, answer, decline, hold, swap, conference and transfer go down to
 * CallManager, and CallManager's callbacks come back as observer notifications. OnCallStateChange,
 * onCallListChanged and onCallStatisticsUpdated are the main callbacks. Every query reads
 * CallManager's list through calls(), which drops rejected and disconnected calls. After each
 * event updatePhoneState recomputes the state from that list; it stops ringing unless a call rings
 * in, and on the move to idle it releases audio focus and resets routing and quality. onStartCtrl
 * must run before anything else, because it fetches the settings and the CallManager that the rest
 * reads.
 */
package com.lanvino.common.controller.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The phone: places, answers and ends calls through CallManager, follows the call list and the
 * call states it reports, and from them keeps the phone state, the incoming-call ringing, audio
 * focus and routing, and writes a call log entry for each ended call. Its observers hear of all
 * of it.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
		implements IPhoneCtrlEvents, ICallStateObserver, ICallManagerObserver {
	private static final String LOG_TAG = "PhoneController";

	private IController mController;
	private ISettingsCtrlActions mSettings;
	private CallManager mCallManager;
	/**
	 * Main-looper handler for the posted phone-state recompute and the delayed alias re-enable;
	 * onDestroyCtrl empties its queue.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private EPhoneAudioOutput mAudioOutput = EPhoneAudioOutput.eDefault;
	private BriaError mLastError;
	/**
	 * Starts empty rather than null, so getLastCalled gives "" before any call.
	 */
	private String mLastCalled = "";
	private String mSavedDialerNumber;
	/**
	 * Set only while a native dial is pending: it is cleared once the dialer starts and left in
	 * place when startActivity throws SecurityException, so dialNative() can retry.
	 */
	private String mPendingNativeNumber;
	private boolean mAboutToAddCall;
	private boolean mAboutToTransfer;
	private boolean mSwapInProgress;
	/**
	 * Taken from startHandoff on every dialNative attempt, including a failed one, so the retry
	 * keeps the same hand-off choice.
	 */
	private boolean mPushedToCell;
	private boolean mBluetoothConnected;
	private boolean mWiredHeadsetPlugged;
	private boolean mConferenceSpeaker;
	private boolean mVibrating;
	private boolean mPoorNetwork;
	private int mCallQuality;
	/**
	 * -1 means no call has been requested.
	 */
	private int mRequestedCallId = -1;
	/**
	 * Nickname of the account whose audio is being repaired, and its strategy before the first
	 * step; both are null while no repair runs.
	 */
	private String mFixAccount;
	private ENatTravStrategy mFixOriginal;
	/**
	 * Nicknames that opted out of no-audio offers through doNotFixAudio.
	 */
	private final Set<String> mNoAudioFixAccounts = new HashSet<String>();
	/**
	 * Calls already given a no-audio offer, so that each call gets at most one.
	 */
	private final Set<Integer> mNoAudioReported = new HashSet<Integer>();
	private Ringtone mRingtone;
	private CallData mLastEndedCall;
	/**
	 * Display names given when dialling, applied once the call exists.
	 */
	private final Map<Integer, String> mDisplayNames = new HashMap<Integer, String>();
	/**
	 * Incoming calls already announced; add returns false on a repeated INCOMING report, so
	 * ringing and the incoming UI start once per call.
	 */
	private final Set<Integer> mRingingCalls = new HashSet<Integer>();
	/**
	 * Incoming calls ended from this side (declined or sent to voicemail), so that their log entry
	 * reads rejected rather than missed.
	 */
	private final Set<Integer> mDeclinedCalls = new HashSet<Integer>();

	/**
	 * Only stores the controller; the settings and CallManager are fetched later, in onStartCtrl.
	 */
	public PhoneController(IController controller) {
		mController = controller;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mSettings = controller.getSettingsCtrl().getEvents();
		mCallManager = SipStackManager.getInstance().getCallManager();
		// The casts choose the attachObserver overload for each of the two observer interfaces
		// this class implements.
		mCallManager.attachObserver((ICallStateObserver) this);
		mCallManager.attachObserver((ICallManagerObserver) this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		// Ringing stops and queued posts are dropped before detaching, so that no posted
		// updatePhoneState runs after destruction.
		stopRinging();
		mHandler.removeCallbacksAndMessages(null);
		mCallManager.detachObserver((ICallStateObserver) this);
		mCallManager.detachObserver((ICallManagerObserver) this);
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		return this;
	}

	private SoundManager getSoundManager() {
		return SipStackManager.getInstance().getSoundManager();
	}

	private IAccountsCtrlActions getAccounts() {
		return mController.getAccountsCtrl().getEvents();
	}

	/**
	 * The account by nickname; an empty nickname means the primary account.
	 */
	private Account getAccount(String nickname) {
		return TextUtils.isEmpty(nickname) ? getAccounts().getPrimaryAccount() : getAccounts().getAccount(nickname);
	}

	/**
	 * Builds a new list on each call, so callers may change it; a call that CallManager still
	 * lists but that is rejected or disconnected is left out of every count and lookup.
	 */
	private List<CallData> calls() {
		List<CallData> result = new ArrayList<CallData>();
		for (CallData call : mCallManager.getCalls()) {
			if (!call.getCallRejected() && call.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED)
				result.add(call);
		}
		return result;
	}

	// ------------------------------------------------------------------ placing calls

	private int dial(String number, String nickname, String displayName, boolean video, CallData.ECallType type) {
		// Cleared first, so that getLastError describes only this attempt.
		mLastError = null;
		if (TextUtils.isEmpty(number)) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "No number to call");
			return 0;
		}
		Account account = getAccount(nickname);
		// A missing or unregistered account fails here, before CallManager is asked, with a
		// generic error and 0.
		if (account == null || !account.getAccountStatus().isRegistered()) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "No registered account");
			return 0;
		}
		String trimmed = number.trim();
		// Passes the resolved account's own nickname, so that an empty argument becomes the
		// primary account's name.
		int callId = mCallManager.dial(trimmed, account.getStr(EAccSetting.Nickname), video, type, CallData.ECallType.Generic);
		if (callId == -1) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "Can not place call");
			return 0;
		}
		// The call in progress is put on hold behind the new call (CallManager takes no dial while a hold runs).
		for (CallData call : calls()) {
			// Only confirmed calls that are neither held nor in a conference are held; each hold
			// completes later through updateListener.
			if (!call.getOnHold() && !call.getInConference() && call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
				hold(call.getCallId());
		}
		mLastCalled = trimmed;
		// The name waits in mDisplayNames until OnCallStateChange first sees the call and applies
		// it.
		if (!TextUtils.isEmpty(displayName))
			mDisplayNames.put(callId, displayName);
		return callId;
	}

	/** 1 when the call is placed, else 0 (the dialer opens the call UI on 1). */
	@Override
	public int call(String number, String accountNickname, String displayName, CallData.ECallType callType) {
		// A null callType falls back to Generic.
		return dial(number, accountNickname, displayName, false, callType == null ? CallData.ECallType.Generic : callType) != 0 ? 1 : 0;
	}

	@Override
	public boolean call7Params(String number, String accountNickname, String displayName, boolean isEncrypted, boolean supportConf,
			boolean supportVideo, int callingMode) {
		return dial(number, accountNickname, displayName, supportVideo, CallData.ECallType.Generic) != 0;
	}

	@Override
	public boolean callVideo(String number, String accountNickname) {
		return callVideo(number, accountNickname, "");
	}

	@Override
	public boolean callVideo(String number, String accountNickname, String displayName) {
		return dial(number, accountNickname, displayName, true, CallData.ECallType.Generic) != 0;
	}

	@Override
	public void callBack(String number) {
		// The empty nickname dials from the primary account.
		call(number, "", "", CallData.ECallType.Generic);
	}

	@Override
	public String callVoiceMail(String accountNickname) {
		// Example results: no voice mail number gives "No voice mail number", a failed dial gives
		// the last error's description, and success gives null.
		String vm = getVoiceMailNumber(accountNickname);
		if (TextUtils.isEmpty(vm))
			return "No voice mail number";
		if (call(vm, accountNickname, "", CallData.ECallType.Generic) == 0)
			return mLastError == null ? "can not place call!" : mLastError.getDescription();
		return null;
	}

	/**
	 * Dials the number behind the custom prefix of the settings, when prefix calling is enabled.
	 */
	@Override
	public int prefixCall(String number, String accountNickname, String displayName) {
		// Example: prefix "9" and number "123" dial "9123"; with prefix calling off the number is
		// dialled as given, and a null prefix counts as empty.
		String prefix = mSettings.isPrefixCallingEnabled() ? mSettings.getStr(ESetting.CustomPrefixCallingNumber) : "";
		return call((prefix == null ? "" : prefix) + number, accountNickname, displayName, CallData.ECallType.Generic);
	}

	@Override
	public boolean grabCall(String target, String accountNickname) {
		return call(target, accountNickname, "", CallData.ECallType.PullCall) != 0;
	}

	@Override
	public void pushToVoip(String accountNickname) {
		// Does nothing when the nickname resolves to no account.
		Account account = getAccount(accountNickname);
		if (account != null)
			grabCall(account.getStr(EAccSetting.GenbandAccGrabCallSipUri), accountNickname);
	}

	/**
	 * Calls the account's hand-off number over the cellular network and ends the VoIP call once the
	 * cellular call is placed.
	 */
	@Override
	public boolean pushToCellHandOff(String accountNickname) {
		Account account = getAccount(accountNickname);
		if (account == null || TextUtils.isEmpty(account.getHandOffNumber()) || !isCellServiceAvailable())
			return false;
		// Passing true makes dialNative hang up the active VoIP call once the native dialer has
		// started.
		dialNative(account.getHandOffNumber(), true);
		return true;
	}

	/**
	 * The number to call with the native dialer once the CALL_PHONE permission is granted.
	 */
	private static String sNumberToBeCalledWithNativeDialer;

	public static void setmNumberToBeCalledWithNativeDialer(String number) {
		sNumberToBeCalledWithNativeDialer = number;
	}

	/**
	 * Calls the number saved with setmNumberToBeCalledWithNativeDialer through the native dialer.
	 */
	public static void directCallToNativeDialer(Activity activity) {
		// Read and cleared together, so a second call does nothing until a new number is saved.
		String number = sNumberToBeCalledWithNativeDialer;
		sNumberToBeCalledWithNativeDialer = null;
		if (!TextUtils.isEmpty(number))
			directCallToNativeDialer(activity, number);
	}

	public static void directCallToNativeDialer(Activity activity, String number) {
		// Uri.fromParts treats the number as the scheme-specific part, so characters such as # are
		// encoded rather than read as a fragment.
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	@Override
	public void dialNative() {
		// Retries only a number that an earlier dialNative could not start, with the hand-off
		// choice stored in mPushedToCell.
		if (mPendingNativeNumber != null)
			dialNative(mPendingNativeNumber, mPushedToCell);
	}

	@Override
	public void dialNative(String number, boolean startHandoff) {
		// Stored before the attempt, so that a SecurityException leaves both for the retry.
		mPendingNativeNumber = number;
		mPushedToCell = startHandoff;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		// FLAG_ACTIVITY_NEW_TASK is required because the controller's context is not used as an
		// Activity here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mController.getContext().startActivity(intent);
			// Cleared only after the dialer started; with startHandoff the active call is ended
			// only on that success.
			mPendingNativeNumber = null;
			if (startHandoff) {
				CallData active = getActiveCall();
				if (active != null)
					hangup(active.getCallId());
			}
		} catch (SecurityException e) {
			// Waits for the CALL_PHONE permission; dialNative() retries.
			Log.w(LOG_TAG, "dialNative: " + e);
		}
	}

	@Override
	public void onNativeDialedNumber(String number) {
		mLastCalled = number;
	}

	@Override
	public void startTimerForPriDialer() {
		// The call-handler alias is enabled again after the native dialer took the call.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 10 s the alias component returns to its manifest default state;
				// DONT_KILL_APP keeps the app running through the change.
				mController.getContext().getPackageManager().setComponentEnabledSetting(
						new android.content.ComponentName(mController.getContext().getPackageName(), "com.lanvino.voip.ui.MainActAlias"),
						android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, android.content.pm.PackageManager.DONT_KILL_APP);
			}
		}, 10000);
	}

	// ------------------------------------------------------------------ incoming calls

	@Override
	public void incomingVoipCallAccepted(int callId) {
		// Ringing stops even when the call has already gone.
		stopRinging();
		CallData call = getCall(callId);
		if (call == null)
			return;
		Account account = getAccount(call.getAccountNickname());
		// Video is answered only when the account exists and the app feature, the global video
		// setting and the account's video setting are all on.
		boolean video = account != null && mSettings.checkAppFeature(ESetting.FeatureVideo) && mSettings.getBool(ESetting.VideoEnabled)
				&& account.getBool(EAccSetting.VideoEnabled);
		// Focus is taken before answering; updatePhoneState releases it when the phone returns to
		// idle.
		getSoundManager().requestAudioFocus();
		mCallManager.answerCall(callId, video, false, false);
		fireOnCallDataUpdated(call);
	}

	@Override
	public void incomingVoipCallAccepted(final int callId, int otherCallId) {
		// The hold runs asynchronously; the answer is not held back until it completes.
		hold(otherCallId);
		incomingVoipCallAccepted(callId);
	}

	@Override
	public void incomingVoipCallDeclined(int callId) {
		stopRinging();
		// Recorded before the busy hangup, so that onCallEnded, reached from the resulting
		// disconnect, logs the call as rejected.
		mDeclinedCalls.add(callId);
		mCallManager.hangupCallBusy(callId);
	}

	@Override
	public void dispositionPushToMobile(int callId) {
		CallData call = getCall(callId);
		Account account = call == null ? null : getAccount(call.getAccountNickname());
		if (account == null || TextUtils.isEmpty(account.getHandOffNumber()))
			return;
		stopRinging();
		// The mode travels as the enum's ordinal, so reordering ECallDispositionMode changes the
		// value that is sent.
		mCallManager.callDisposition(callId, ECallDispositionMode.pushCell.ordinal(), account.getHandOffNumber());
	}

	@Override
	public void dispositionSendToVoicemail(int callId) {
		stopRinging();
		// Counted as declined, so that the log entry reads rejected rather than missed.
		mDeclinedCalls.add(callId);
		CallData call = getCall(callId);
		if (call != null)
			call.setCallDispositionVM(true);
		mCallManager.callDisposition(callId, ECallDispositionMode.sendVM.ordinal(), null);
	}

	@Override
	public boolean isIncomingVoIPAvailable(String accountNickname) {
		Account account = getAccount(accountNickname);
		return account != null && account.getAllowVoipCallAcc() && account.getAccountStatus().isRegistered();
	}

	@Override
	public void muteRingtone() {
		stopRinging();
	}

	@Override
	public boolean isVibrating() {
		return mVibrating;
	}

	private void startRinging() {
		// While already ringing or vibrating nothing new starts, so repeated reports do not stack
		// ringtones.
		if (mRingtone != null || mVibrating)
			return;
		Context context = mController.getContext();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		if (mode == AudioManager.RINGER_MODE_SILENT)
			return;
		// Vibration replaces the ringtone in vibrate mode, and also when the new incoming call is
		// not the only call in the list.
		if (mode == AudioManager.RINGER_MODE_VIBRATE || calls().size() > 1) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator()) {
				// Pattern: no delay, 1 s on, 1 s off; repeat index 0 loops the whole pattern until
				// cancel.
				vibrator.vibrate(new long[] { 0, 1000, 1000 }, 0);
				mVibrating = true;
			}
			return;
		}
		// The device's default ringtone; a null result leaves the call silent and mRingtone null,
		// so the next startRinging tries again.
		mRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if (mRingtone != null)
			mRingtone.play();
	}

	private void stopRinging() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		// Vibration is cancelled only when this class started it.
		if (mVibrating) {
			Vibrator vibrator = (Vibrator) mController.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.cancel();
			mVibrating = false;
		}
	}

	// ------------------------------------------------------------------ call control

	private CallFeatureListener updateListener(final int callId) {
		// One listener per call feature. When the feature completes, a status of 300 or more
		// becomes the last error, the swap flag clears, the call is re-announced and the phone
		// state is recomputed.
		return new CallFeatureListener() {
			@Override
			public void featureCompleted(CallFeatureEvent event) {
				if (event != null && event.getStatusCode() >= 300)
					mLastError = new BriaError(BriaError.EErrorType.EERROR_SIP, event.getStatusCode(), "Call feature failed");
				// Cleared on every completion, success or failure, since swap sets the flag before
				// calling resume.
				mSwapInProgress = false;
				CallData call = getCall(callId);
				if (call != null)
					fireOnCallDataUpdated(call);
				updatePhoneState();
			}
		};
	}

	@Override
	public boolean hangup(int callId) {
		CallData call = getCall(callId);
		// An incoming call is declined busy rather than hung up, and is counted as rejected in the
		// log.
		if (call != null && call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING) {
			incomingVoipCallDeclined(callId);
			return true;
		}
		return mCallManager.hangupCall(callId);
	}

	@Override
	public void hangupAll() {
		stopRinging();
		mCallManager.hangupAllCalls();
	}

	@Override
	public boolean hold(int callId) {
		return mCallManager.hold(callId, updateListener(callId));
	}

	@Override
	public boolean resume(int callId) {
		return mCallManager.resume(callId, updateListener(callId));
	}

	/**
	 * Takes the held call off hold; the call that was active is put on hold first (CallManager's
	 * resume does that when another call is active).
	 */
	@Override
	public void swap() {
		List<CallData> held = getHeldCalls();
		CallData active = getActiveCall();
		// With no held call or fewer than two calls there is nothing to swap to, so the active
		// call, if there is one, is only put on hold.
		if (held.isEmpty() || calls().size() < 2) {
			if (active != null)
				hold(active.getCallId());
			return;
		}
		CallData target = held.get(0);
		// Takes the first held call that is not the active one; getActiveCall can return a held
		// call when it is the only held call and nothing else is active.
		for (CallData c : held) {
			if (active == null || c.getCallId() != active.getCallId()) {
				target = c;
				break;
			}
		}
		// Set before resume and cleared either here, when resume is refused, or by updateListener
		// once it completes.
		mSwapInProgress = true;
		mRequestedCallId = target.getCallId();
		if (!resume(target.getCallId()))
			mSwapInProgress = false;
	}

	@Override
	public boolean isSwapInProgress() {
		return mSwapInProgress;
	}

	@Override
	public void conference() {
		mCallManager.connectCallMedia(updateListener(-1));
	}

	@Override
	public boolean serverConference(int callId, int otherCallId) {
		return mCallManager.connectServerConference(callId, otherCallId, updateListener(callId));
	}

	@Override
	public void splitConference() {
		mCallManager.splitConference(updateListener(-1));
	}

	/**
	 * Hands the call to the number (REFER); our leg ends once the far end reports the transfer
	 * done. An attended transfer goes through transferReplace.
	 */
	@Override
	public void transfer(int callId, String number, String accountNickname, boolean blindTransfer) {
		CallData call = getCall(callId);
		if (call == null || TextUtils.isEmpty(number))
			return;
		// The URI is built with the call's own account, not the accountNickname argument.
		mCallManager.transferCall(callId, toUri(number, call.getAccountNickname()), updateListener(callId));
		// The flag clears as soon as the request is sent, before the far end answers.
		mAboutToTransfer = false;
	}

	@Override
	public void transferReplace(int callToTransferId, int callToReplaceId) {
		mCallManager.transferWithReplaces(callToTransferId, callToReplaceId, updateListener(callToTransferId));
		mAboutToTransfer = false;
	}

	private String toUri(String number, String accountNickname) {
		String uri = number.replaceFirst("^sips?:", "");
		Account account = getAccount(accountNickname);
		if (uri.indexOf('@') < 0 && account != null)
			uri = uri + "@" + account.getStr(EAccSetting.Domain);
		return "sip:" + uri;
	}

	/**
	 * The call screen is done with the call; the phone state is brought up to date.
	 */
	@Override
	public void idle(int callId) {
		updatePhoneState();
	}

	// ------------------------------------------------------------------ calls and state

	@Override
	public EPhoneState getPhoneState() {
		return mPhoneState;
	}

	/**
	 * The latest call that is neither held nor ringing in; with no such call, the only held call.
	 */
	@Override
	public CallData getActiveCall() {
		// The loop keeps the last match, so with two calls that are neither held nor incoming, the
		// later one in CallManager's order wins.
		CallData active = null;
		for (CallData call : calls()) {
			if (!call.getOnHold() && call.getCallState() != ICallStateObserver.ECallStates.STATE_INCOMING)
				active = call;
		}
		if (active == null) {
			List<CallData> held = getHeldCalls();
			// With two or more held calls none is chosen, and the result is null.
			if (held.size() == 1)
				active = held.get(0);
		}
		return active;
	}

	@Override
	public boolean hasActiveCall() {
		return getActiveCall() != null;
	}

	@Override
	public CallData getCall(int callId) {
		return mCallManager.getCall(callId);
	}

	@Override
	public CallData getIncomingCall() {
		for (CallData call : calls()) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING)
				return call;
		}
		return null;
	}

	/**
	 * The call that ended last, null before any call ended.
	 */
	@Override
	public CallData getLastCall() {
		return mLastEndedCall;
	}

	@Override
	public int getCallCount() {
		return calls().size();
	}

	@Override
	public ArrayList<CallData> getCallListCopy() {
		// calls() already builds a new list; this copies it once more into an ArrayList.
		return new ArrayList<CallData>(calls());
	}

	@Override
	public ArrayList<CallData> getCallsForAccount(String accountNickname) {
		ArrayList<CallData> result = new ArrayList<CallData>();
		for (CallData call : calls()) {
			// TextUtils.equals treats two nulls as equal, so a null nickname matches only calls
			// with no nickname.
			if (TextUtils.equals(call.getAccountNickname(), accountNickname))
				result.add(call);
		}
		return result;
	}

	@Override
	public List<CallData> getHeldCalls() {
		List<CallData> result = new ArrayList<CallData>();
		for (CallData call : calls()) {
			if (call.getOnHold())
				result.add(call);
		}
		return result;
	}

	@Override
	public List<CallData> getCallsInConference() {
		List<CallData> result = new ArrayList<CallData>();
		for (CallData call : calls()) {
			// Both local and server conferences count.
			if (call.getInConference() || call.getInServerConference())
				result.add(call);
		}
		return result;
	}

	@Override
	public boolean isConferenceCall() {
		// A single call flagged as in conference does not make a conference; two members are
		// needed.
		return getCallsInConference().size() > 1;
	}

	@Override
	public boolean isIncomingCallInProgress() {
		return getIncomingCall() != null;
	}

	@Override
	public boolean isNativeCallInProgress() {
		// When the platform refuses the call-state read with SecurityException, the answer is
		// false.
		try {
			TelephonyManager tm = (TelephonyManager) mController.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	@Override
	public boolean isPushedToCell() {
		return mPushedToCell;
	}

	@Override
	public int getRequestedCallId() {
		return mRequestedCallId;
	}

	@Override
	public void setRequestedCallId(int callId) {
		mRequestedCallId = callId;
	}

	/**
	 * eIncomingVoipCall while a call rings in, eRinging while the calls are outgoing and
	 * unanswered, eInCall while there are other calls, else eIdle; a call that ended passes
	 * through eCallEnded.
	 */
	private void updatePhoneState() {
		// Example: one unanswered outgoing call gives eRinging; once its answer timestamp is set,
		// or when any call is not outgoing, the state becomes eInCall.
		List<CallData> calls = calls();
		EPhoneState state = EPhoneState.eIdle;
		if (getIncomingCall() != null)
			state = EPhoneState.eIncomingVoipCall;
		else if (!calls.isEmpty())
			state = EPhoneState.eRinging;
		for (CallData call : calls) {
			// Only eRinging can turn into eInCall here; eIncomingVoipCall is never overridden.
			if (state == EPhoneState.eRinging && (call.getDirection() != ICommLog.DIRECTION_OUTGOING || call.getCallAnswerTimestamp() > 0))
				state = EPhoneState.eInCall;
		}
		if (state != EPhoneState.eIncomingVoipCall)
			stopRinging();
		// Only the move into idle resets audio, so repeated idle recomputes do nothing; a phone in
		// eCallEnded also counts as not idle.
		if (state == EPhoneState.eIdle && mPhoneState != EPhoneState.eIdle) {
			getSoundManager().releaseAudioFocus();
			mAudioOutput = EPhoneAudioOutput.eDefault;
			mConferenceSpeaker = false;
			mPoorNetwork = false;
			mCallQuality = 0;
		}
		setPhoneState(state);
	}

	private void setPhoneState(final EPhoneState state) {
		// An unchanged state is neither logged nor reported, so observers hear only real changes.
		if (state == mPhoneState)
			return;
		Log.d(LOG_TAG, "phone state " + mPhoneState + " -> " + state);
		mPhoneState = state;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onPhoneStateChanged(state);
			}
		});
	}

	// ------------------------------------------------------------------ CallManager events

	@Override
	public void OnCallStateChange(int callId) {
		// For a call CallManager no longer knows, only the phone state is recomputed.
		CallData call = getCall(callId);
		if (call == null) {
			updatePhoneState();
			return;
		}
		// Disconnect is handled first, so that an ended call never reaches the ringing branch.
		if (call.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			callGone(call);
			return;
		}
		// remove rather than get, so the dialled name is applied only once.
		String name = mDisplayNames.remove(callId);
		if (name != null)
			call.setContactDisplayName(name);
		// A repeated INCOMING report, or one for a rejected call, falls through to the plain
		// update path below.
		if (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING && !call.getCallRejected()
				&& mRingingCalls.add(callId)) {
			mCallManager.sendRinging(callId);
			startRinging();
			updatePhoneState();
			fireOnCallDataUpdated(call);
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.onIncomingCallUiNeeded();
				}
			});
			return;
		}
		// Focus is requested for an outgoing call only when the phone was idle, that is, for the
		// first call.
		if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING && mPhoneState == EPhoneState.eIdle)
			getSoundManager().requestAudioFocus();
		updatePhoneState();
		fireOnCallDataUpdated(call);
	}

	@Override
	public void OnTransferStatus(int callId, int statusCode) {
		// statusCode is not examined; the call is only re-announced.
		CallData call = getCall(callId);
		if (call != null)
			fireOnCallDataUpdated(call);
	}

	@Override
	public void displayMessage(final String message) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnDisplayMessage(message);
			}
		});
	}

	/**
	 * A removed call is still in the list while this runs: its call log entry is written here,
	 * and the phone state follows once it is gone.
	 */
	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		// A Remove whose call CallManager no longer returns, and every other change type, only
		// posts a recompute.
		CallData call = getCall(callId);
		if (changeType == ECallListChangeType.Remove && call != null)
			callGone(call);
		else
			postUpdatePhoneState();
	}

	private void postUpdatePhoneState() {
		// Posted rather than run at once, so that the state is read after CallManager has finished
		// changing its list.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updatePhoneState();
			}
		});
	}

	/**
	 * A call ended: its log entry is written (once), the phone passes through eCallEnded, and the
	 * state follows the remaining calls once the call is out of the list.
	 */
	private void callGone(CallData call) {
		// Both per-call sets are cleaned up even when the call was already logged.
		mRingingCalls.remove(call.getCallId());
		mDisplayNames.remove(call.getCallId());
		// eCallEnded and stopping the ringing happen only on the first end notice; the recompute
		// is posted every time.
		if (onCallEnded(call)) {
			stopRinging();
			// A call ending while the phone is idle skips eCallEnded and goes straight to the
			// recompute.
			if (mPhoneState != EPhoneState.eIdle)
				setPhoneState(EPhoneState.eCallEnded);
		}
		postUpdatePhoneState();
	}

	/**
	 * Ids already logged: callGone can run twice for one call, once from the DISCONNECTED state
	 * report and once from the list removal.
	 */
	private final Set<Integer> mLoggedCalls = new HashSet<Integer>();

	/**
	 * False when the call was already handled.
	 */
	private boolean onCallEnded(final CallData call) {
		// The id stays in the set, so the second notice returns here.
		if (!mLoggedCalls.add(call.getCallId()))
			return false;
		int[] ids = { call.getCallId() };
		// A recording that is still running or paused on this call is stopped before the call is
		// logged.
		if (mCallManager.isCallRecordingActive(ids) || mCallManager.isCallRecordingPaused(ids))
			mCallManager.stopCallRecording(call.getCallId());
		// The disconnect time is stamped on the first end notice and used for the duration below.
		call.setCallDisconnectTimestamp(System.currentTimeMillis());
		mLastEndedCall = call;
		boolean answered = call.getCallAnswerTimestamp() > 0;
		boolean declined = mDeclinedCalls.remove(call.getCallId());
		ICommLog.ECallStatus status;
		// Example statuses: any answered call is ANSWERED; an unanswered incoming call is REJECTED
		// if declined here or rejected, else MISSED; an unanswered outgoing call is CANCELLED if
		// cancelled, else TERMINATED.
		if (answered)
			status = ICommLog.ECallStatus.CALL_STATUS_ANSWERED;
		else if (call.getDirection() == ICommLog.DIRECTION_INCOMING)
			status = declined || call.getCallRejected() ? ICommLog.ECallStatus.CALL_STATUS_REJECTED : ICommLog.ECallStatus.CALL_STATUS_MISSED;
		else
			status = call.getCallCancelled() ? ICommLog.ECallStatus.CALL_STATUS_CANCELLED : ICommLog.ECallStatus.CALL_STATUS_TERMINATED;
		// A call with suppressed logging still counts as handled (true) but gets no log entry and
		// no missed-call notice.
		if (call.getSuppressLog())
			return true;
		final CommLog log = new CommLog();
		log.setId(call.getCallId());
		log.setTime(new Date(call.getCallStartTimestamp()));
		log.setDirection(call.getDirection());
		log.setRemoteExtension(call.getRemoteUser());
		log.setRemoteHost(call.getRemoteDomain());
		log.setRemoteName(call.getRemoteDisplayName());
		log.setAccountNickname(call.getAccountNickname());
		log.setCallStatus(status);
		// Missed calls are the only ones written as unread and new.
		log.setStatus(status == ICommLog.ECallStatus.CALL_STATUS_MISSED ? ICommLog.STATUS_UNREAD : ICommLog.STATUS_READ);
		log.setNew(status == ICommLog.ECallStatus.CALL_STATUS_MISSED);
		// Whole seconds from answer to disconnect, for example 10 000 ms to 75 500 ms gives 65;
		// unanswered calls log 0.
		log.setCallDuration(answered ? (call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp()) / 1000 : 0);
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnNewCommLog(log);
			}
		});
		if (status == ICommLog.ECallStatus.CALL_STATUS_MISSED) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnMissedCall();
				}
			});
		}
		return true;
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		CallData call = getCall(callId);
		if (call != null)
			fireOnCallDataUpdated(call);
	}

	/**
	 * Call quality from the packet loss of the first audio channel: 3 good (below 1 %), 2 fair
	 * (below 5 %), 1 poor.
	 */
	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics statistics) {
		// Only the first audio channel is read; with no audio statistics nothing changes.
		if (statistics == null || statistics.getAudioChannelsCount() == 0)
			return;
		Conversation.ConversationStatistics.AudioStatistics audio = statistics.getAudioChannels(0);
		long lost = audio.getStreamStatistics().getCumulativeLost();
		long received = audio.getStreamDataCounters().getPacketsReceived();
		// Integer share of all packets: 3 lost and 297 received give 1 %, while 2 lost and 298
		// received give 0 %; with nothing lost or received the loss is 0.
		final int lossPercent = lost + received == 0 ? 0 : (int) (lost * 100 / (lost + received));
		// Besides no packets received, the no-audio offer needs an answer more than 5 s ago and an
		// account not opted out. It also needs a call not offered before; mNoAudioReported.add
		// comes last, so only calls passing every other test are recorded.
		final CallData call = getCall(callId);
		// A connected call that has received no audio at all gets the offer to fix its audio.
		if (received == 0 && call != null && call.getCallAnswerTimestamp() > 0
				&& System.currentTimeMillis() - call.getCallAnswerTimestamp() > 5000
				&& !mNoAudioFixAccounts.contains(call.getAccountNickname()) && mNoAudioReported.add(callId)) {
			// Reported as Wi-Fi when Wi-Fi is connected, otherwise as high-speed cellular without
			// checking the cellular type.
			final INetworkCtrlObserver.EConnType connType = Utils.isWifiConnected() ? INetworkCtrlObserver.EConnType.Wifi
					: INetworkCtrlObserver.EConnType.CellHighSpeed;
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.onNoAudioFix(call, connType);
				}
			});
		}
		// On the truncated percentage, 0 gives 3, 1 to 4 give 2, and 5 or more give 1.
		final int quality = lossPercent < 1 ? 3 : lossPercent < 5 ? 2 : 1;
		final boolean poor = quality == 1;
		boolean poorChanged = poor != mPoorNetwork;
		boolean qualityChanged = quality != mCallQuality;
		mCallQuality = quality;
		mPoorNetwork = poor;
		// The loss figure goes out on every update; the quality and poor-network events go out
		// only when their value changes.
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnPktLossInfo(lossPercent);
			}
		});
		if (qualityChanged) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.onCallQualityChanged(quality);
				}
			});
		}
		if (poorChanged) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.onPoorNetworkQuality(poor);
				}
			});
		}
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation activeRichConversation) {
	}

	private void fireOnCallDataUpdated(final CallData call) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnCallDataUpdated(call);
			}
		});
	}

	// ------------------------------------------------------------------ audio

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mAudioOutput;
	}

	@Override
	public void setPhoneAudioOutputVariable(EPhoneAudioOutput output) {
		// Records the output without telling SoundManager, unlike setAudioOutput.
		mAudioOutput = output;
	}

	private void setAudioOutput(EPhoneAudioOutput output) {
		mAudioOutput = output;
		// SoundManager receives both the route and a speakerphone flag that is on only for
		// eSpeakerPhone.
		getSoundManager().setAudioOutput(output);
		getSoundManager().changeSpkPhState(false, output == EPhoneAudioOutput.eSpeakerPhone);
	}

	/**
	 * Speaker on, or back to the headset / Bluetooth / earpiece; returns whether the speaker is on.
	 */
	@Override
	public boolean toggleSpeakerphone() {
		// Leaving the speaker prefers Bluetooth, then a wired headset, then the earpiece, using
		// the flags kept by setBluetoothConnected and setWiredHeadsetConnected.
		if (mAudioOutput == EPhoneAudioOutput.eSpeakerPhone)
			setAudioOutput(mBluetoothConnected ? EPhoneAudioOutput.eBluetooth
					: mWiredHeadsetPlugged ? EPhoneAudioOutput.eWiredHeadset : EPhoneAudioOutput.eHandsetEarpiece);
		else
			setAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
		return mAudioOutput == EPhoneAudioOutput.eSpeakerPhone;
	}

	@Override
	public boolean isSpeakerphoneOn() {
		return mAudioOutput == EPhoneAudioOutput.eSpeakerPhone;
	}

	@Override
	public boolean isMicrophoneMuted() {
		return getSoundManager().isMicrophoneMuted();
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		getSoundManager().setMicrophoneMute(mute);
	}

	@Override
	public void onMicrophoneMuteChanged() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onMicrophoneMuteChanged();
			}
		});
	}

	@Override
	public boolean getInConferenceSpeakerState() {
		return mConferenceSpeaker;
	}

	@Override
	public void setConferenceSpeakerState(boolean on) {
		mConferenceSpeaker = on;
		// Toggles only when the speaker differs from the requested state, so repeating the same
		// value leaves the route alone.
		if (on != isSpeakerphoneOn())
			toggleSpeakerphone();
	}

	@Override
	public boolean isBluetoothConnected() {
		return mBluetoothConnected;
	}

	@Override
	public void setBluetoothConnected(final boolean connected) {
		// An unchanged state brings no reset and no notification.
		if (connected == mBluetoothConnected)
			return;
		mBluetoothConnected = connected;
		// Losing Bluetooth while audio went there resets the stored output to eDefault;
		// SoundManager is not told here.
		if (!connected && mAudioOutput == EPhoneAudioOutput.eBluetooth)
			mAudioOutput = EPhoneAudioOutput.eDefault;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnBluetoothStateChanged(connected);
			}
		});
	}

	@Override
	public boolean isWiredHeadsetOn() {
		// Asks SoundManager directly, whereas getWiredHeadsetIsPlugged returns the flag set by
		// setWiredHeadsetConnected.
		return getSoundManager().isWiredHeadsetOn();
	}

	@Override
	public boolean getWiredHeadsetIsPlugged() {
		return mWiredHeadsetPlugged;
	}

	@Override
	public void setWiredHeadsetConnected(final boolean connected) {
		if (connected == mWiredHeadsetPlugged)
			return;
		mWiredHeadsetPlugged = connected;
		if (!connected && mAudioOutput == EPhoneAudioOutput.eWiredHeadset)
			mAudioOutput = EPhoneAudioOutput.eDefault;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnWiredHeadsetStateChanged(connected);
			}
		});
	}

	@Override
	public void onAudioStreamChanged(int stream) {
		Log.d(LOG_TAG, "in-call audio stream " + stream);
	}

	// ------------------------------------------------------------------ call recording

	/**
	 * The calls a recording covers: the two calls of a conference, else the active call.
	 */
	private int[] recordedCallIds() {
		// With more than two conference members only the first two are covered. The result is null
		// with no conference and no active call, and the recording methods then do nothing or
		// return false.
		List<CallData> conference = getCallsInConference();
		if (conference.size() > 1)
			return new int[] { conference.get(0).getCallId(), conference.get(1).getCallId() };
		CallData active = getActiveCall();
		return active == null ? null : new int[] { active.getCallId() };
	}

	@Override
	public boolean isTurnOnRecordingPossible() {
		int[] ids = recordedCallIds();
		return ids != null && mCallManager.isTurnOnRecordingPossible(ids);
	}

	@Override
	public boolean isTurnOffRecordingPossible() {
		int[] ids = recordedCallIds();
		return ids != null && mCallManager.isTurnOffRecordingPossible(ids);
	}

	@Override
	public boolean isCallRecordingPaused() {
		int[] ids = recordedCallIds();
		return ids != null && mCallManager.isCallRecordingPaused(ids);
	}

	@Override
	public void turnOnCallRecording(int source) {
		int[] ids = recordedCallIds();
		Log.d(LOG_TAG, "turnOnCallRecording, source " + source);
		if (ids != null)
			mCallManager.startOrResumeCallRecording(ids, false);
		// The UI event is sent even when no call was there to record.
		fireRecordingChanged();
	}

	@Override
	public void turnOffCallRecording() {
		int[] ids = recordedCallIds();
		if (ids != null)
			mCallManager.pauseCallRecording(ids, false);
		fireRecordingChanged();
	}

	/**
	 * UI event 2: the recording state changed (the call screen updates its recording bar).
	 */
	private void fireRecordingChanged() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnUIEventCallback(2, null);
			}
		});
	}

	// ------------------------------------------------------------------ other

	/**
	 * Phone numbers are formatted for the device's country (with a leading + when addPlus is set);
	 * anything else (names, SIP addresses) is returned unchanged.
	 */
	@Override
	public String getFormattedNumber(String number, boolean addPlus) {
		// Example: "(12) 3456-7890" passes the pattern and becomes "1234567890", then
		// "+1234567890" with addPlus since it has more than 7 digits. "123" never gets a +, and
		// text with letters or @ comes back unchanged.
		if (number == null || !number.matches("\\+?[0-9 ()\\-.]+"))
			return number;
		String digits = number.replaceAll("[^0-9+]", "");
		if (addPlus && !digits.startsWith("+") && digits.length() > 7)
			digits = "+" + digits;
		String formatted = PhoneNumberUtils.formatNumber(digits, Locale.getDefault().getCountry());
		// formatNumber returns null when it cannot format the number; the bare digits are returned
		// then.
		return formatted == null ? digits : formatted;
	}

	@Override
	public String getVoiceMailNumber(String accountNickname) {
		Account account = getAccount(accountNickname);
		return account == null ? null : account.getStr(EAccSetting.VMNumber);
	}

	@Override
	public String getLastCalled() {
		return mLastCalled;
	}

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	@Override
	public int getCallQuality() {
		return mCallQuality;
	}

	@Override
	public boolean getPoorNetworkIndicatorFlag() {
		return mPoorNetwork;
	}

	@Override
	public void setPoorNetworkIndicatorFlag(boolean poor) {
		mPoorNetwork = poor;
	}

	/**
	 * The SIP status of the last failed call feature, 0 when there is none.
	 */
	@Override
	public int getGenbandSpecificCallCode() {
		// Dial failures carry code 0, so after one this also returns 0.
		return mLastError == null ? 0 : mLastError.getErrorCode();
	}

	/**
	 * True for an emergency number (the active call's, for a null number) on a GENBAND brand:
	 * there the quick-start features are not available.
	 */
	@Override
	public boolean genbandQSfeature(String number) {
		if (number == null) {
			CallData active = getActiveCall();
			number = active == null ? null : active.getRemoteUser();
		}
		// Without a number or an active call the answer is false; the emergency list comes from
		// the settings.
		return number != null && mSettings.genbandEnabled()
				&& Validator.isEmergencyNumber(mSettings.getList(ESetting.EmergencyNumbers, String.class), number);
	}

	@Override
	public String getSavedDialerNumber() {
		return mSavedDialerNumber;
	}

	@Override
	public void setSavedDialerNumber(String number) {
		mSavedDialerNumber = number;
	}

	@Override
	public boolean isAboutToAddCall() {
		return mAboutToAddCall;
	}

	@Override
	public void setAboutToAddCall(boolean aboutToAddCall) {
		mAboutToAddCall = aboutToAddCall;
	}

	@Override
	public boolean isAboutToTransfer() {
		return mAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean aboutToTransfer) {
		mAboutToTransfer = aboutToTransfer;
	}

	/**
	 * A new VoIP call can be placed: a registered account exists and the call limit is not reached.
	 */
	@Override
	public boolean isCallModeAvailable() {
		Account primary = getAccounts().getPrimaryAccount();
		// Only the primary account is checked; with two calls up no new call is offered.
		return primary != null && primary.getAccountStatus().isRegistered() && getCallCount() < 2;
	}

	@Override
	public boolean isCellServiceAvailable() {
		INetworkCtrlEvents network = mController.getNetworkCtrl().getEvents();
		return network != null && network.isCellServiceReady();
	}

	/**
	 * Tries the account's next NAT traversal strategy for calls without audio; false (and the
	 * original strategy back) when none is left.
	 */
	@Override
	public boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType connType) {
		Account account = callData == null ? null : getAccount(callData.getAccountNickname());
		if (account == null)
			return false;
		// Example with strategies A, B, C in enum order: an account on A moves to B, then C. The
		// next step finds nothing after C, restores A and returns false, and a null current
		// strategy starts at the first value.
		ENatTravStrategy current = account.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
		// The original is saved only on the first step, so later steps keep the strategy to
		// restore.
		if (mFixAccount == null) {
			mFixAccount = account.getStr(EAccSetting.Nickname);
			mFixOriginal = current;
		}
		ENatTravStrategy[] strategies = ENatTravStrategy.values();
		int next = current == null ? 0 : current.ordinal() + 1;
		if (next >= strategies.length) {
			revertFixAudio();
			return false;
		}
		Log.d(LOG_TAG, "tryToFixAudio " + mFixAccount + " over " + connType + ": " + strategies[next]);
		account.set(EAccSetting.NatTraversalStrategy, strategies[next]);
		getAccounts().changeAccount(account, false);
		return true;
	}

	/**
	 * No more offers to fix calls without audio for this account.
	 */
	@Override
	public void doNotFixAudio(INetworkCtrlObserver.EConnType connType, String accountNickname) {
		Log.d(LOG_TAG, "doNotFixAudio " + connType + " " + accountNickname);
		// connType is only logged; the opt-out lasts for this controller's lifetime.
		mNoAudioFixAccounts.add(accountNickname);
	}

	@Override
	public void revertFixAudio() {
		// Restores only when an original was saved; both fields are cleared either way, ending the
		// repair.
		Account account = mFixAccount == null ? null : getAccount(mFixAccount);
		if (account != null && mFixOriginal != null) {
			account.set(EAccSetting.NatTraversalStrategy, mFixOriginal);
			getAccounts().changeAccount(account, false);
		}
		mFixAccount = null;
		mFixOriginal = null;
	}
}
