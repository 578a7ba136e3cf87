/*
 * Drives one outgoing SIP call from its creation to an answer or a failure. setSipAccount must run
 * before execute, because execute and getRemoteUri read the account and conversation it sets;
 * until then getCallId is -1. execute builds the CallData, configures audio (and video when
 * asked), names the far party and registers the call with CallManager. Only then does it subscribe
 * to the conversation and start it. cancel and terminate both set mCancelInProgress, so an end
 * without a SIP code is reported as 487 instead of 480.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Places a call. setSipAccount creates the conversation (its handle is the new call id); execute
 * adds the call, configures media and starts it. Ringing (180) is progress, the answer (200)
 * success, and the end of the conversation before an answer a failure.
 */
public class OutgoingCallFeature extends TelephonyFeature {
	private static final String LOG_TAG = "OutgoingCallFeature";

	protected final String mAccountUri;
	protected final String mNumber;
	private final EEncryptAudio mEncryptAudio;
	private final boolean mVideo;
	protected SipAccount mSipAccount;
	protected SipConversation mConversation;
	/**
	 * Stays Generic unless setSipAccount receives a non-null type or a subclass sets it.
	 */
	protected CallData.ECallType mCallType = CallData.ECallType.Generic;
	private CallData mCall;
	/**
	 * Set by cancel and terminate, and read by the ended handler to choose 487 over 480 and to
	 * mark the call cancelled.
	 */
	private volatile boolean mCancelInProgress;

	public OutgoingCallFeature(CallManager callManager, String accountUri, String number, EEncryptAudio encryptAudio, boolean video) {
		super(callManager);
		mAccountUri = accountUri;
		mNumber = number;
		mEncryptAudio = encryptAudio;
		mVideo = video;
	}

	public void setSipAccount(SipAccount sipAccount, CallData.ECallType callType) {
		mSipAccount = sipAccount;
		if (callType != null)
			mCallType = callType;
		mConversation = SipConversationApi.get(sipAccount).newConversation();
	}

	public int getNewCallId() {
		return mConversation == null ? -1 : mConversation.handle();
	}

	@Override
	public int getCallId() {
		return getNewCallId();
	}

	@Override
	public boolean canExecute() {
		return mNumber != null && mNumber.length() > 0;
	}

	/**
	 * "sip:number@domain of the account"; a number that already holds a domain keeps it.
	 */
	protected String getRemoteUri() {
		// Example: "sips:200" with account domain d loses its scheme to become "200", gains "@d",
		// and returns "sip:200@d"; "sip:bob@host" keeps its host.
		String uri = mNumber.replaceFirst("^sips?:", "");
		if (uri.indexOf('@') < 0)
			uri = uri + "@" + mSipAccount.getSettings().getDomain();
		return "sip:" + uri;
	}

	@Override
	public void execute() {
		String remoteUri = getRemoteUri();
		Log.d(LOG_TAG, "calling " + remoteUri + " from " + mAccountUri);
		Account account = SipStackManager.getInstance().getRegistrationManager().getAccount(mSipAccount);

		mCall = new CallData(mConversation.handle(), remoteUri);
		// An account the registration manager does not know gives an empty nickname instead of an
		// error.
		mCall.setAccountNickname(account == null ? "" : account.getStr(EAccSetting.Nickname));
		mCall.setCallType(mCallType);
		mCall.setDirection(0);
		mCall.setCallState(ICallStateObserver.ECallStates.STATE_CALLING);

		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(1);
		mCallManager.applyEncryptionMode(mSipAccount, audio);
		mConversation.setBestEffortMediaEncryption(mEncryptAudio == EEncryptAudio.BestEffort);
		mConversation.configureMedia(audio);
		// Type 2 is the video stream configured below; it is switched off explicitly when mVideo
		// is false.
		mConversation.setMediaEnabled(2, mVideo);
		if (mVideo) {
			Conversation.MediaInfo video = new Conversation.MediaInfo();
			video.setMediaType(2);
			video.setMediaDirection(1);
			mCallManager.applyEncryptionMode(mSipAccount, video);
			mConversation.configureMedia(video);
		}
		mConversation.addParticipant(remoteUri);

		// The call is added and the handler attached before start, so the first state event finds
		// the call known to CallManager and a handler in place.
		mCallManager.addCall(mCall, mConversation);
		listen(mConversation, new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
				setResponseReceived();
				// States other than early and connected report nothing.
				if (event.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_EARLY) {
					fireProgress(mCall, 180);
				} else if (event.getConversationState() == TypeMapping.SDK_CONVERSATION_STATE_CONNECTED) {
					mCall.setAnswered();
					fireSuccess(mCall, 200);
				}
			}

			@Override
			public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
				// Example: a SIP code of 486 passes through unchanged; a zero code becomes 487
				// after cancel or terminate, and 480 otherwise.
				int code = event.getSipResponseCode() != 0 ? event.getSipResponseCode() : mCancelInProgress ? 487 : 480;
				mCall.setStatusCode(code);
				mCall.setCallCancelled(mCancelInProgress);
				fireFailure(mCall, code);
			}
		});
		mConversation.start();
		// 100 is reported right after start, before any answer; responseReceived stays false until
		// the first state event.
		fireProgress(mCall, 100);
	}

	public boolean isCancelInProgress() {
		return mCancelInProgress;
	}

	/**
	 * Ends the call before it is answered; the end of the conversation then fails the feature.
	 */
	public void cancel() {
		mCancelInProgress = true;
		mConversation.end();
	}

	@Override
	public void terminate() {
		// The conversation is ended only when execute has run (mCall is set) and no outcome is
		// reported yet; super.terminate then reports 408 unless the ended event has already
		// finished the feature.
		if (!isFinished() && mConversation != null && mCall != null) {
			mCancelInProgress = true;
			mConversation.end();
		}
		super.terminate();
	}
}
