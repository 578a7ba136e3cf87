/*
 * Takes every call CallManager lists out of the conference and holds all of them except the last.
 * Each call is reported as progress, and success is reported on the last call, which stays active.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;

import java.util.List;

/**
 * Splits a local conference into separate calls: every call leaves the conference and all but
 * the last one are put on hold.
 */
public class SplitFeature extends TelephonyFeature {

	public SplitFeature(CallManager callManager) {
		super(callManager);
	}

	@Override
	public int getCallId() {
		List<CallData> calls = mCallManager.getCalls();
		return calls.isEmpty() ? -1 : calls.get(0).getCallId();
	}

	@Override
	public boolean canExecute() {
		return mCallManager.getCalls().size() >= 2;
	}

	@Override
	public void execute() {
		List<CallData> calls = mCallManager.getCalls();
		for (int i = 0; i < calls.size(); i++) {
			CallData call = calls.get(i);
			call.setInConference(false);
			SipConversation conv = mCallManager.getConversation(call.getCallId());
			// Example with three active calls: the first two get a send-only request and on-hold
			// playback, and the third keeps its media. Calls already on hold or without a
			// conversation get no new request.
			if (conv != null && i < calls.size() - 1 && !call.getOnHold()) {
				requestMediaDirection(conv, call, 2);
				mCallManager.advisePlayerOnHoldStart(conv);
			}
			fireProgress(call, 200);
		}
		fireSuccess(calls.isEmpty() ? null : calls.get(calls.size() - 1), 200);
	}
}
