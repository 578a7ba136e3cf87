package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call operation that CallManager queues and runs one at a time (on its handler thread). The
 * feature issues its SDK requests in execute(), follows the answers through the conversation
 * events of its call, and ends by reporting success or failure to its listeners exactly once.
 * terminate() (the watchdog, or a dropped account) ends it with a failure.
 */
public abstract class TelephonyFeature {
	private static final String LOG_TAG = "TelephonyFeature";

	protected final CallManager mCallManager;
	private final List<TelephonyFeatureListener> mListeners = new CopyOnWriteArrayList<TelephonyFeatureListener>();
	private volatile boolean mResponseReceived;
	private volatile boolean mFinished;
	private SipConversation mListenedConversation;
	private SipConversationHandler mConversationHandler;

	protected TelephonyFeature(CallManager callManager) {
		mCallManager = callManager;
	}

	public void addListener(TelephonyFeatureListener listener) {
		mListeners.add(listener);
	}

	/**
	 * The id of the call this feature works on, -1 if none.
	 */
	public abstract int getCallId();

	public boolean canExecute() {
		return true;
	}

	public abstract void execute();

	/**
	 * True once the far end (or the SDK) answered the feature's request.
	 */
	public boolean responseReceived() {
		return mResponseReceived;
	}

	/**
	 * Ends the feature with a timeout failure if it has not finished.
	 */
	public void terminate() {
		Log.d(LOG_TAG, "terminate " + this);
		fireFailure(mCallManager.getCall(getCallId()), 408);
	}

	/**
	 * Delivers the events of conversation to handler until the feature finishes.
	 */
	protected void listen(SipConversation conversation, SipConversationHandler handler) {
		stopListening();
		mListenedConversation = conversation;
		mConversationHandler = handler;
		mCallManager.addConversationListener(conversation.getApi().getAccount(), handler, new SipCallEventFilter(conversation.handle()));
	}

	protected void stopListening() {
		if (mListenedConversation != null) {
			try {
				mCallManager.removeConversationListener(mListenedConversation.getApi().getAccount(), mConversationHandler);
			} catch (Exception e) {
				Log.w(LOG_TAG, "stopListening: " + e);
			}
			mListenedConversation = null;
			mConversationHandler = null;
		}
	}

	/**
	 * Lets a feature that failed run again (see ResumeFeature).
	 */
	protected synchronized void reset() {
		mFinished = false;
		mResponseReceived = false;
	}

	/**
	 * Offers the call's audio (and video, when it is active) in the given direction to the far
	 * end: 1 send and receive, 2 send only (hold).
	 */
	protected void requestMediaDirection(SipConversation conversation, CallData call, int direction) {
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(direction);
		mCallManager.applyEncryptionMode(conversation.getApi().getAccount(), audio);
		conversation.configureMedia(audio);
		if (call != null && call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			Conversation.MediaInfo video = new Conversation.MediaInfo();
			video.setMediaType(2);
			video.setMediaDirection(direction);
			mCallManager.applyEncryptionMode(conversation.getApi().getAccount(), video);
			conversation.configureMedia(video);
		}
		conversation.sendMediaChangeRequest();
	}

	protected void setResponseReceived() {
		mResponseReceived = true;
	}

	protected boolean isFinished() {
		return mFinished;
	}

	protected void fireProgress(CallData call, int statusCode) {
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener l : mListeners)
			l.executionProgress(event);
	}

	protected void fireSuccess(CallData call, int statusCode) {
		if (finish()) {
			TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
			for (TelephonyFeatureListener l : mListeners)
				l.executionSuccess(event);
		}
	}

	protected void fireFailure(CallData call, int statusCode) {
		if (finish()) {
			TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
			for (TelephonyFeatureListener l : mListeners)
				l.executionFailure(event);
		}
	}

	private synchronized boolean finish() {
		if (mFinished)
			return false;
		mFinished = true;
		mResponseReceived = true;
		stopListening();
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getCallId() + "]";
	}
}
