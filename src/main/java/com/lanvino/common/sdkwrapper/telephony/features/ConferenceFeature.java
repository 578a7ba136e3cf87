/*
 * The execute method walks the manager's calls and skips any call that has no conversation. The
 * first call with a conversation creates the conference from its account and is the call named in
 * the final success. Each added call is marked as in conference and gets a progress event with
 * status 200.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;

import java.util.List;

/**
 * Joins all calls in a local conference: held calls are taken off hold, and every call's audio
 * is mixed in one SDK conference.
 */
public class ConferenceFeature extends TelephonyFeature {

	public ConferenceFeature(CallManager callManager) {
		super(callManager);
	}

	@Override
	public int getCallId() {
		List<CallData> calls = mCallManager.getCalls();
		// With no calls this returns -1; otherwise it returns the first call's id.
		return calls.isEmpty() ? -1 : calls.get(0).getCallId();
	}

	@Override
	public boolean canExecute() {
		return mCallManager.getCalls().size() >= 2;
	}

	@Override
	public void execute() {
		SipConference conference = null;
		CallData first = null;
		for (CallData call : mCallManager.getCalls()) {
			SipConversation conv = mCallManager.getConversation(call.getCallId());
			if (conv == null)
				continue;
			if (conference == null) {
				conference = SipConversationApi.get(conv.getApi().getAccount()).newConference();
				first = call;
			}
			if (call.getOnHold()) {
				// The hold sound is stopped before the held call's media direction is requested
				// anew.
				mCallManager.advisePlayerOnHoldStop(conv);
				requestMediaDirection(conv, call, 1);
			}
			conference.addConversation(conv);
			call.setInConference(true);
			fireProgress(call, 200);
		}
		// Status 481 means no listed call still had a conversation, so no conference was created.
		if (first == null)
			fireFailure(null, 481);
		else
			fireSuccess(first, 200);
	}
}
