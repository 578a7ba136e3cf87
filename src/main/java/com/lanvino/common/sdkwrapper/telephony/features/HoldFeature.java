/*
 * The canExecute method requires a known call whose conversation is connected. The execute method
 * saves the call data, listens on the conversation, then requests media direction 2. A
 * media-changed event marks the call held, reports success and starts the hold sound. If the
 * conversation ends first, the failure carries the SIP response code of the end event.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Puts a connected call on hold (offers its media send-only); it succeeds when the far end has
 * accepted the media change, and then the hold sound starts.
 */
public class HoldFeature extends TelephonyFeature {
	private final SipConversation mConversation;
	private CallData mCall;

	public HoldFeature(CallManager callManager, SipConversation conversation) {
		super(callManager);
		mConversation = conversation;
	}

	@Override
	public int getCallId() {
		return mConversation.handle();
	}

	@Override
	public boolean canExecute() {
		return mCallManager.getCall(mConversation.handle()) != null
				&& mConversation.getState().getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED;
	}

	@Override
	public void execute() {
		mCall = mCallManager.getCall(mConversation.handle());
		listen(mConversation, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
				// The hold flag is set before success is reported, so listeners see the call as
				// held; the hold sound starts only after the report.
				mCall.setOnHold(true);
				fireSuccess(mCall, 200);
				mCallManager.advisePlayerOnHoldStart(mConversation);
			}

			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				fireFailure(mCall, event.getSipResponseCode());
			}
		});
		// The direction is requested only after the listener is attached, so a quick media-changed
		// event is not lost.
		requestMediaDirection(mConversation, mCall, 2);
	}
}
