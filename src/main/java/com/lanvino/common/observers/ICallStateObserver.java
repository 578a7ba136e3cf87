package com.lanvino.common.observers;

/**
 * Call state changes reported by CallManager. The call itself is looked up by its id.
 */
public interface ICallStateObserver {

	enum ECallStates {
		STATE_NULL,
		STATE_CALLING,
		STATE_INCOMING,
		STATE_EARLY,
		STATE_CONNECTING,
		STATE_CONFIRMED,
		STATE_DISCONNECTED,
		STATE_ATTEMPT_OUTCALL,
		STATE_ON_HOLD,
		STATE_RESET
	}

	enum EMediaStatus {
		NONE,
		INACTIVE,
		ACTIVE,
		ACTIVE_HOLD,
		INACTIVE_HOLD
	}

	void OnCallStateChange(int callId);

	void OnTransferStatus(int callId, int statusCode);

	void displayMessage(String message);
}
