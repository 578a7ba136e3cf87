/*
 * Declares the operations other parts of the app use to drive calls; PhoneController implements
 * them and hands itself out from getEvents, so each method acts on the call list kept by
 * CallManager. Calls are named by the integer ids CallManager assigns, and accounts by nickname,
 * where an empty nickname resolves to the primary account. Several setter and getter pairs (saved
 * dialer number, about-to-add-call, about-to-transfer, requested call id) only store a value for a
 * later caller to read back.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone controller offers: placing, answering and ending calls, call control (hold,
 * swap, conference, transfer), audio routing, call recording and the phone state.
 */
public interface IPhoneCtrlEvents {

	/**
	 * PhoneController derives the state from the call list: eIncomingVoipCall wins over
	 * everything, unanswered outgoing calls give eRinging, and any other calls give eInCall.
	 * eCallEnded lasts only until the recompute posted to the main looper runs.
	 */
	enum EPhoneState {
		eIdle,
		eIncomingVoipCall,
		eRinging,
		eInCall,
		eCallEnded
	}

	// ---- placing calls ----

	/**
	 * Non-zero when the call was started, 0 on failure (see getLastError).
	 */
	int call(String number, String accountNickname, String displayName, CallData.ECallType callType);

	/**
	 * Returns true when the call was placed; supportVideo chooses whether the call starts with
	 * video.
	 */
	boolean call7Params(String number, String accountNickname, String displayName, boolean isEncrypted, boolean supportConf,
			boolean supportVideo, int callingMode);

	boolean callVideo(String number, String accountNickname);

	boolean callVideo(String number, String accountNickname, String displayName);

	void callBack(String number);

	/**
	 * Null when the voice mail number of the account was dialled, else the error text.
	 */
	String callVoiceMail(String accountNickname);

	int prefixCall(String number, String accountNickname, String displayName);

	/**
	 * Dials target with the PullCall call type; pushToVoip calls it with the account's grab-call
	 * SIP URI.
	 */
	boolean grabCall(String target, String accountNickname);

	void dialNative();

	/**
	 * When starting the dialer throws SecurityException, the number and hand-off choice are kept
	 * so that dialNative() can retry them.
	 */
	void dialNative(String number, boolean startHandoff);

	/**
	 * False when the account has no hand-off number or cell service is not ready; otherwise the
	 * native dialer starts and the active VoIP call is ended.
	 */
	boolean pushToCellHandOff(String accountNickname);

	void pushToVoip(String accountNickname);

	// ---- incoming calls ----

	void incomingVoipCallAccepted(int callId);

	/**
	 * Puts otherCallId on hold, then answers callId without waiting for the hold to complete.
	 */
	void incomingVoipCallAccepted(int callId, int otherCallId);

	void incomingVoipCallDeclined(int callId);

	/**
	 * Does nothing when the call's account has no hand-off number.
	 */
	void dispositionPushToMobile(int callId);

	void dispositionSendToVoicemail(int callId);

	boolean isIncomingVoIPAvailable(String accountNickname);

	void muteRingtone();

	boolean isVibrating();

	// ---- call control ----

	boolean hangup(int callId);

	void hangupAll();

	boolean hold(int callId);

	boolean resume(int callId);

	void swap();

	boolean isSwapInProgress();

	void conference();

	boolean serverConference(int callId, int otherCallId);

	void splitConference();

	/**
	 * A number without @ gets the domain of the call's own account, and is always sent with the
	 * sip: scheme.
	 */
	void transfer(int callId, String number, String accountNickname, boolean blindTransfer);

	void transferReplace(int callToTransferId, int callToReplaceId);

	/**
	 * Only recomputes the phone state from the call list.
	 */
	void idle(int callId);

	// ---- calls and state ----

	EPhoneState getPhoneState();

	CallData getActiveCall();

	boolean hasActiveCall();

	CallData getCall(int callId);

	CallData getIncomingCall();

	CallData getLastCall();

	/**
	 * Counts only calls that are neither rejected nor disconnected.
	 */
	int getCallCount();

	ArrayList<CallData> getCallListCopy();

	ArrayList<CallData> getCallsForAccount(String accountNickname);

	List<CallData> getHeldCalls();

	List<CallData> getCallsInConference();

	boolean isConferenceCall();

	boolean isIncomingCallInProgress();

	boolean isNativeCallInProgress();

	boolean isPushedToCell();

	/**
	 * -1 until something sets it; swap sets it to the call it resumes.
	 */
	int getRequestedCallId();

	void setRequestedCallId(int callId);

	// ---- audio ----

	EPhoneAudioOutput getPhoneAudioOutput();

	/**
	 * Stores the value without rerouting any audio.
	 */
	void setPhoneAudioOutputVariable(EPhoneAudioOutput output);

	boolean toggleSpeakerphone();

	boolean isSpeakerphoneOn();

	boolean isMicrophoneMuted();

	void setMicrophoneMute(boolean mute);

	void onMicrophoneMuteChanged();

	boolean getInConferenceSpeakerState();

	void setConferenceSpeakerState(boolean on);

	boolean isBluetoothConnected();

	void setBluetoothConnected(boolean connected);

	boolean isWiredHeadsetOn();

	boolean getWiredHeadsetIsPlugged();

	void setWiredHeadsetConnected(boolean connected);

	void onAudioStreamChanged(int stream);

	// ---- call recording ----

	boolean isTurnOnRecordingPossible();

	boolean isTurnOffRecordingPossible();

	boolean isCallRecordingPaused();

	void turnOnCallRecording(int source);

	void turnOffCallRecording();

	// ---- other ----

	String getFormattedNumber(String number, boolean addPlus);

	String getVoiceMailNumber(String accountNickname);

	String getLastCalled();

	/**
	 * Cleared at the start of each dial; set by dial failures and by call features answered with a
	 * SIP status of 300 or more.
	 */
	BriaError getLastError();

	int getCallQuality();

	boolean getPoorNetworkIndicatorFlag();

	void setPoorNetworkIndicatorFlag(boolean poor);

	/**
	 * The error code of getLastError, or 0 when there is no error, which is also the code every
	 * dial failure carries.
	 */
	int getGenbandSpecificCallCode();

	boolean genbandQSfeature(String number);

	String getSavedDialerNumber();

	void setSavedDialerNumber(String number);

	boolean isAboutToAddCall();

	void setAboutToAddCall(boolean aboutToAddCall);

	boolean isAboutToTransfer();

	void setAboutToTransfer(boolean aboutToTransfer);

	boolean isCallModeAvailable();

	boolean isCellServiceAvailable();

	void onNativeDialedNumber(String number);

	void startTimerForPriDialer();

	/**
	 * Steps the account to its next NAT traversal strategy; revertFixAudio restores the strategy
	 * saved on the first step.
	 */
	boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType connType);

	void doNotFixAudio(INetworkCtrlObserver.EConnType connType, String accountNickname);

	void revertFixAudio();
}
