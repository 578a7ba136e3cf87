/*
 * Runs one call transfer and judges its outcome from the transfer progress events on the call's
 * own conversation. execute looks up the call and subscribes before issuing the transfer, so no
 * progress event is missed. It then transfers either to the consult conversation or to the URI.
 * The conversation ending before a final progress event counts as a failure, and cancel reports
 * 487 itself before ending the conversation.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Transfers a call, blind to an address or attended to another call (with replaces). The
 * transfer progress events decide: 1320 (the target took the call) is success, 1330 and 1340
 * failure, others progress.
 */
public class TransferFeature extends TelephonyFeature {
	private final SipConversation mConversation;
	private final String mUri;
	private final SipConversation mConsult;
	private CallData mCall;

	public TransferFeature(CallManager callManager, SipConversation conversation, String uri) {
		super(callManager);
		mConversation = conversation;
		mUri = uri;
		mConsult = null;
	}

	public TransferFeature(CallManager callManager, SipConversation conversation, SipConversation consult) {
		super(callManager);
		mConversation = conversation;
		mUri = null;
		mConsult = consult;
	}

	@Override
	public int getCallId() {
		return mConversation.handle();
	}

	@Override
	public boolean canExecute() {
		// Each constructor sets only one of mUri and mConsult; a null uri leaves neither set and
		// fails this check.
		return mCallManager.getCall(mConversation.handle()) != null && (mUri != null || mConsult != null);
	}

	@Override
	public void execute() {
		mCall = mCallManager.getCall(mConversation.handle());
		listen(mConversation, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onTransferProgressEvent(SipConversation conversation, Conversation.ConversationEvents.TransferProgressEvent event) {
				setResponseReceived();
				int code = event.getSipResponseCode();
				if (event.getProgressEventType() == 1320)
					fireSuccess(mCall, code == 0 ? 200 : code);
				else if (event.getProgressEventType() == 1330 || event.getProgressEventType() == 1340)
					fireFailure(mCall, code);
				else
					fireProgress(mCall, code);
			}

			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				// A zero code becomes 487, the same code cancel reports.
				fireFailure(mCall, event.getSipResponseCode() == 0 ? 487 : event.getSipResponseCode());
			}
		});
		if (mConsult != null) {
			mConversation.transfer(mConsult);
		} else {
			// Only the blind path flags the call, and it does so before the request goes out.
			mCall.setBlindTransferInited(true);
			mConversation.transfer(mUri);
		}
	}

	/**
	 * The user hung up the call being transferred.
	 */
	public void cancel() {
		fireFailure(mCall, 487);
		mConversation.end();
	}
}
