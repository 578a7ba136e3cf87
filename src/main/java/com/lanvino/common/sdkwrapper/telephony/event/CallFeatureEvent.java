package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

/**
 * Completion of a call feature requested through CallManager; the status code is 200 on success
 * and 400 on failure.
 */
public class CallFeatureEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public CallFeatureEvent(Object source) {
		super(source);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}
}
