package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.EventObject;

/**
 * Outcome or progress of a telephony feature: the call it concerns and a SIP-like status code.
 */
public class TelephonyFeatureEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient CallData mCall;
	private final int mStatusCode;

	public TelephonyFeatureEvent(Object source, CallData call, int statusCode) {
		super(source);
		mCall = call;
		mStatusCode = statusCode;
	}

	public CallData getCall() {
		return mCall;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
