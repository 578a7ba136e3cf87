package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Takes a held call off hold (offers its media send and receive). While another call is active
 * and not held, it fails with 599 naming that call, so the caller can hold it and run the resume
 * again.
 */
public class ResumeFeature extends TelephonyFeature {
	private final SipConversation mConversation;
	private CallData mCall;

	public ResumeFeature(CallManager callManager, SipConversation conversation) {
		super(callManager);
		mConversation = conversation;
	}

	@Override
	public int getCallId() {
		return mConversation.handle();
	}

	@Override
	public boolean canExecute() {
		return mCallManager.getCall(mConversation.handle()) != null;
	}

	@Override
	public void execute() {
		reset();
		mCall = mCallManager.getCall(mConversation.handle());
		for (CallData other : mCallManager.getCalls()) {
			if (other.getCallId() != mCall.getCallId() && !other.getOnHold() && !other.getInConference()
					&& other.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
				fireFailure(other, 599);
				return;
			}
		}
		listen(mConversation, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
				mCall.setOnHold(false);
				fireSuccess(mCall, 200);
			}

			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				fireFailure(mCall, event.getSipResponseCode());
			}
		});
		mCallManager.advisePlayerOnHoldStop(mConversation);
		requestMediaDirection(mConversation, mCall, 1);
	}
}
