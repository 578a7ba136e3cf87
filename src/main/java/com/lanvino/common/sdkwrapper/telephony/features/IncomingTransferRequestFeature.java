/*
 * Runs the local side of a transfer the far end asked for. execute marks the replaced call and
 * subscribes to the target conversation's events. It then configures the target's audio and
 * accepts the request. State events become progress codes until the connected state gives success,
 * and the target's end gives failure with the SDK's SIP code. cancel and these events all pass
 * through TelephonyFeature's finish rule, so only the first outcome reaches listeners.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * The far end asked us to transfer a call (REFER): the new conversation to the transfer target is
 * accepted and succeeds once connected; the original call is then replaced by it.
 */
public class IncomingTransferRequestFeature extends TelephonyFeature {
	/**
	 * Id of the existing call that the target conversation takes over; it is looked up again in
	 * execute and may no longer exist by then.
	 */
	private final int mCallBeingReplacedId;
	private final SipConversation mTarget;
	private final EEncryptAudio mEncryption;
	private final CallData mCall;
	/**
	 * False by default, which is the attended case; when true, the old call is not flagged as
	 * being replaced.
	 */
	private boolean mBlindTransfer;

	public IncomingTransferRequestFeature(CallManager callManager, int callBeingReplacedId, SipConversation target, EEncryptAudio encryption, CallData call) {
		super(callManager);
		mCallBeingReplacedId = callBeingReplacedId;
		mTarget = target;
		mEncryption = encryption;
		mCall = call;
	}

	public void setBlindTransfer(boolean blindTransfer) {
		mBlindTransfer = blindTransfer;
	}

	@Override
	public int getCallId() {
		return mCall.getCallId();
	}

	public int getCallBeingReplacedId() {
		return mCallBeingReplacedId;
	}

	@Override
	public boolean canExecute() {
		return mTarget != null;
	}

	@Override
	public void execute() {
		CallData old = mCallManager.getCall(mCallBeingReplacedId);
		// A missing old call is skipped; the flag is set before the listener is attached, so it is
		// already in place when the first target event arrives.
		if (old != null && !mBlindTransfer)
			old.setCallBeingReplaced(true);
		listen(mTarget, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
				setResponseReceived();
				if (event.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED) {
					mCall.setAnswered();
					fireSuccess(mCall, 200);
				} else {
					// Example: an early state reports 180, and any other state that is not
					// connected reports 100.
					fireProgress(mCall, event.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_EARLY ? 180 : 100);
				}
			}

			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				fireFailure(mCall, event.getSipResponseCode());
			}
		});
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(1);
		mCallManager.applyEncryptionMode(mTarget.getApi().getAccount(), audio);
		// Audio is set to send and receive with the account's encryption mode before the request
		// is accepted, so the target starts with that media.
		mTarget.setBestEffortMediaEncryption(mEncryption == EEncryptAudio.BestEffort);
		mTarget.configureMedia(audio);
		mTarget.acceptIncomingTransferRequest();
	}

	/**
	 * The user hung up: the transfer target conversation is ended.
	 */
	public void cancel() {
		// Failure is reported before the target is ended, so the ended event that follows finds
		// the feature finished and its handler removed, and reports nothing more.
		fireFailure(mCall, 487);
		mTarget.end();
	}
}
