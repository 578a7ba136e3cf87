package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * What the phone UI controller offers to screens: calls through the phone controller, call
 * grabbing and hand-off, and the phone UI state.
 */
public interface IPhoneUIEvents {

	/**
	 * UI states, each based on a phone state; eQuickStart and eInCallVideo are UI-only variants.
	 */
	enum EPhoneUIState implements IUIStateEnum {
		eIdle(IPhoneCtrlEvents.EPhoneState.eIdle),
		eQuickStart(IPhoneCtrlEvents.EPhoneState.eIdle),
		eIncomingVoipCall(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall),
		eRinging(IPhoneCtrlEvents.EPhoneState.eRinging),
		eInCall(IPhoneCtrlEvents.EPhoneState.eInCall),
		eInCallVideo(IPhoneCtrlEvents.EPhoneState.eInCall),
		eCallEnded(IPhoneCtrlEvents.EPhoneState.eCallEnded);

		private final IPhoneCtrlEvents.EPhoneState mPhoneState;

		EPhoneUIState(IPhoneCtrlEvents.EPhoneState phoneState) {
			mPhoneState = phoneState;
		}

		public IPhoneCtrlEvents.EPhoneState getPhoneState() {
			return mPhoneState;
		}
	}

	int getCallCount();
	ArrayList<CallData> getCallListCopy();
	String getFormattedNumber(String aNumber, boolean aAddPlus);
	CallData getLastCall();
	boolean isBluetoothConnected();
	boolean isNativeCallInProgress();
	boolean isWiredHeadsetOn();
	boolean pushToCell(String aNickname);
	String pushToVoIP(String aNickname);
	String callGrabber(String nickname, boolean preferData);
	String meetMeConference(String nickname);
	boolean pullCall(String nickname);
	boolean isPushedToCell();
	String callVoiceMail(String aNickname);
	void onNativeDialedNumber(String aNumber);
	void startTimerForPriDialer();
	void setScreenToBright(boolean isBright);
	BriaError getLastError();
	void muteRingtone();
	boolean isMicrophoneMuted();
	void setMicrophoneMute(boolean mute);
	EPhoneUIState getPhoneUIState();
	void idle(int aCallID);
	void callBack(String aNumber);
	void transfer(int aCurrentCallId, String aCurrentCallNickname, String aNumberToCall, boolean aBlindXfer);
	int getGenbandSpecificCallCode();
	boolean prefixCall(String number, String accountNickname, String displayName);
	boolean call(String aNumber, String aAccount);
	boolean call(String aNumber, String aAccount, String displayName);
	boolean callWithCallingMode(String aNumber, String aAccount, String displayName, boolean isEncrypted, boolean supportConf, boolean supportVideo, int callingMode);
	boolean callVideo(String aNumber, String aAccount);
	boolean callVideo(String aNumber, String aAccount, String displayName);
	boolean isCellServiceAvailable();
	boolean isVoIPOutgoingCallAvailable();
	void doNotFixAudio(EConnType aNewType, String con_str);
	void regEventLogout();
	boolean tryToFixAudio(CallData aCallData, EConnType aNewConnType);
	void revertFixAudio();
	boolean isHeadsetPlugged();
	void switchToState(EPhoneUIState state);

	// ---- call control of the tab activity's in-call screens ----
	boolean hold(int callId);
	boolean resume(int callId);
	boolean hangup(int callId);
	/** False when there was no call to hang up. */
	boolean hangupAll();
	void swap();
	/** Conferences the two calls, the active and the held one. */
	void conference(int callId, int otherCallId);
	void splitConference(int callId, int otherCallId);
	void transferReplace(int callToTransferId, int callToReplaceId);
	/** Sends the digits as DTMF on the call, of the type its account uses. */
	void sendDtmf(int callId, String digits);
	boolean isCallRecordingActive();
	void startCallRecording();
	void stopCallRecording();
	/** A factor above 1 raises the call volume one step, below 1 lowers it one step. */
	void changeVolume(float factor);
	int getCurrentMicrophoneLevelDb();
	int getCurrentSpeakerLevelDb();
	void setPoorNetworkIndicatorFlag(boolean poor);
	String getVoiceMailNumber(String accountNickname);
	String getLastCalled();

	// ---- older in-call screens of the main window ----
	boolean isPushedToVoip();
	boolean isAudioOutBT();
	/** Routes the call audio to this output. */
	void setPhoneAudioOutput(EPhoneAudioOutput output);
	/** The recording that covers the active call (or the conference) is paused. */
	boolean isCallRecordingPaused();
	boolean isCallRecordingActive(int callId);
	void startCallRecording(int callId);
	void stopCallRecording(int callId);
	void showVideoInCall();
	/** The dialer, to place another call next to the current one. */
	void showAddInCall();
	boolean getDestroyMainActIfUserMissesCall();
	void setDestroyMainActIfUserMissesCall(boolean destroy);
}
