/*
 * Receives the phone controller's notifications, which PhoneController delivers through
 * notifyObserver for phone state changes, per-call updates, new call log entries, audio devices
 * and call quality.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * Events of the phone controller: phone state, calls, audio devices and call quality.
 */
public interface IPhoneCtrlObserver {
	void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newState);

	/**
	 * Sent after most changes to a single call: state reports, answering, media updates, transfer
	 * status and completed hold, resume or conference requests.
	 */
	void OnCallDataUpdated(CallData callData);

	void onIncomingCallUiNeeded();

	void onForceCallUi();

	void OnDisplayMessage(String message);

	void OnMissedCall();

	void OnNewCommLog(ICommLog log);

	void OnNativeCallTerminated();

	void OnBluetoothStateChanged(boolean connected);

	void OnWiredHeadsetStateChanged(boolean plugged);

	void onMicrophoneMuteChanged();

	void onCallQualityChanged(int quality);

	void onPoorNetworkQuality(boolean poor);

	void OnGoodQualityProven();

	void OnPktLossInfo(int lossPercent);

	/**
	 * Sent at most once per call, when an answered call has received no audio packets more than 5
	 * seconds after the answer.
	 */
	void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType);

	void OnManualHandoff(boolean handoff);

	void OnKeyguardEnable();

	void OnKeyguardDisable();

	void OnPowerManagerActivate();

	void OnPowerManagerDeactivate();

	void OnUIEventCallback(int eventType, Object[] params);

	void OnVQmonServerPostFinished(boolean success, Exception error);
}
