package com.lanvino.voip.observers;

import com.lanvino.voip.suainterface.CallData;

public interface ICallStateObserver {

	public enum ECallStates{
			STATE_NULL(0),
			STATE_CALLING(1),
			STATE_INCOMING(2),
			STATE_EARLY(3), 
			STATE_CONNECTING(4), 
			STATE_CONFIRMED(5), 
			STATE_DISCONNECTED(6),
			STATE_ATTEMPT_OUTCALL(7),
			STATE_ON_HOLD(8);
		
		private int _value;
		
		ECallStates(int value){
			_value = value;
		}
		
		 public int getValue() {
		        return _value;
		    }

		    /**
		     * Indexes by ordinal. This matches the value only because the values run 0 to 8 in
		     * declaration order. Any other input throws ArrayIndexOutOfBoundsException.
		     */
		    public static ECallStates lookup(int value) {
		        return ECallStates.values()[value];
		    }
	}

	/**
	 * Codes 0 to 6 match STATE_NULL through STATE_DISCONNECTED. STATE_ATTEMPT_OUTCALL and
	 * STATE_ON_HOLD have no code here.
	 */
	int PJSIP_INV_STATE_NULL			= 0; /**< Before INVITE is sent or received  */
    int PJSIP_INV_STATE_CALLING		= 1; /**< After INVITE is sent		    */
    int PJSIP_INV_STATE_INCOMING		= 2; /**< After INVITE is received.	    */
    int PJSIP_INV_STATE_EARLY			= 3; /**< After response with To tag.	    */
    int PJSIP_INV_STATE_CONNECTING	= 4; /**< After 2xx is sent/received.	    */
    int PJSIP_INV_STATE_CONFIRMED		= 5; /**< After ACK is sent/received.	    */
    int PJSIP_INV_STATE_DISCONNECTED	= 6; /**< Session is terminated.		    */

    int PJSUA_CALL_MEDIA_NONE         = 0; /* Media is not active                  */
    int PJSUA_CALL_MEDIA_ACTIVE       = 1; /* Media is active                      */
    int PJSUA_CALL_MEDIA_LOCAL_HOLD   = 2; /* Media is put on-hold by local party  */
    int PJSUA_CALL_MEDIA_REMOTE_HOLD  = 3; /* Media is put on-hold by remote party */
    int PJSUA_CALL_MEDIA_ERROR        = 4; /* Media error (see status)             */

	void OnCallStateChange(ECallStates newCallState, CallData callData);
	
}
