/*
 * The execute method saves the call data, listens for the conversation's end and then ends it,
 * reporting 200 for that call when the ended event arrives. The terminate method reports 408 for
 * the same saved call, which is still null if execute never ran.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Hangs up a call; it succeeds when the conversation has ended.
 */
public class CancelFeature extends TelephonyFeature {
	private final SipConversation mConversation;
	private CallData mCall;

	public CancelFeature(CallManager callManager, SipConversation conversation) {
		super(callManager);
		mConversation = conversation;
	}

	@Override
	public int getCallId() {
		return mConversation.handle();
	}

	@Override
	public boolean canExecute() {
		return mCallManager.getConversation(mConversation.handle()) != null;
	}

	@Override
	public void execute() {
		mCall = mCallManager.getCall(mConversation.handle());
		// The listener is attached before end() is called, so an ended event raised by that call
		// is not missed.
		listen(mConversation, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				fireSuccess(mCall, 200);
			}
		});
		mConversation.end();
	}

	@Override
	public void terminate() {
		fireFailure(mCall, 408);
	}
}
