package com.lanvino.voip.observers;

/**
 * This interface provides communication with 'Calling' 
 * when the call is incoming.
 */
public interface IIncomingCallObserver {

	/**
	 * @param callId Identifier for call
	 * @param callingFromSipAdress SIP address of the caller
	 */
	void OnIncomingCall(int callId, String callingFromSipAdress);

}
