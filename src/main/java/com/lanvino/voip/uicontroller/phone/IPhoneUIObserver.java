/*
 * Declares the callbacks a screen implements to hear of call data, audio devices, network quality,
 * service state, missed calls and new comm logs. There are no default methods, so an implementer
 * must define all twenty.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * Phone events as the phone UI controller passes them to screens.
 */
public interface IPhoneUIObserver {
	void OnCallDataUpdated(CallData callData);

	void onBlueToothStateChanged(boolean on);

	void onCallQualityChanged(int quality);

	void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType);

	void onForceCallUi();

	void onGoodQualityProven();

	void onMicrophoneMuteStateChanged();

	void onMissedCall();

	void onNativeCallTerminated();

	void onNewCommLog(ICommLog log);

	void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType);

	/**
	 * The state is the UI state, not the controller's phone state, so eQuickStart and eInCallVideo
	 * can arrive here.
	 */
	void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] params);

	void onPhoneUIShutdown();

	void onPktLossInfo(int lossRate);

	void onPoorNetworkQuality(boolean poor);

	void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState);

	void onSetAddCallPhoneNumber(String number);

	void onSetPhoneNumber(String number);

	void onUIEventCallback(int eventId, Object[] params);

	void onWiredHeadsetStateChanged(boolean pluggedIn);
}
