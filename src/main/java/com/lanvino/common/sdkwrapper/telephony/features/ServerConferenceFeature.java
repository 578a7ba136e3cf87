package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;

/**
 * Joins two calls in a conference of the SDK: a new one for the conference server URI (and
 * conference id, -1 for none), or an existing one. The conference handle stands for the
 * conference as a whole.
 */
public class ServerConferenceFeature extends TelephonyFeature {
	private static final String LOG_TAG = "ServerConferenceFeature";

	private final SipConference mConference;
	private final SipConversation mConv1;
	private final SipConversation mConv2;

	public ServerConferenceFeature(CallManager callManager, SipConference conference, SipConversation conv1, SipConversation conv2) {
		super(callManager);
		mConference = conference;
		mConv1 = conv1;
		mConv2 = conv2;
	}

	public ServerConferenceFeature(CallManager callManager, String serverUri, SipConversation conv1, SipConversation conv2) {
		this(callManager, serverUri, -1, conv1, conv2);
	}

	public ServerConferenceFeature(CallManager callManager, String serverUri, int conferenceId, SipConversation conv1, SipConversation conv2) {
		this(callManager, conv1 == null ? null : SipConversationApi.get(conv1.getApi().getAccount()).newConference(serverUri, conferenceId), conv1, conv2);
		Log.d(LOG_TAG, "new conference on " + serverUri + (conferenceId == -1 ? "" : " id " + conferenceId));
	}

	public SipConference getConference() {
		return mConference;
	}

	@Override
	public int getCallId() {
		return mConference == null ? -1 : mConference.handle();
	}

	@Override
	public boolean canExecute() {
		return mConference != null && mConv1 != null && mConv2 != null;
	}

	@Override
	public void execute() {
		for (SipConversation conv : new SipConversation[] { mConv1, mConv2 }) {
			mConference.addConversation(conv);
			CallData call = mCallManager.getCall(conv.handle());
			if (call != null) {
				call.setInConference(true);
				call.setInServerConference(true);
				fireProgress(call, 200);
			}
		}
		fireSuccess(mCallManager.getCall(mConv1.handle()), 200);
	}

	/**
	 * The user hung up while the conference was being set up: it is ended.
	 */
	public void cancel() {
		fireFailure(mCallManager.getCall(mConv1.handle()), 487);
		mConference.end();
	}
}
