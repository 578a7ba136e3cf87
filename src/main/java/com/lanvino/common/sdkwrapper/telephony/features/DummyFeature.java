package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallManager;

/**
 * Does nothing and succeeds at once; it unblocks the feature consumer when it stops.
 */
public class DummyFeature extends TelephonyFeature {

	public DummyFeature(CallManager callManager) {
		super(callManager);
	}

	@Override
	public int getCallId() {
		return -1;
	}

	@Override
	public void execute() {
		fireSuccess(null, 200);
	}
}
