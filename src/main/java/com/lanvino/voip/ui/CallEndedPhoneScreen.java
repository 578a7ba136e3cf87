/*
 * Builds and posts the status-bar summary shown when a call ends, then returns the phone
 * controller to idle. showScreen takes a copy of the controller's call list and picks the ended
 * call. It chooses a header from that call's release code and direction, and appends the remote
 * name, number, duration and account nickname. The text is sent as a phone-category status
 * message. mCalls is replaced on every showScreen call, and mCall whenever an ended call is found.
 */
package com.lanvino.voip.ui;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

class CallEndedPhoneScreen extends PhoneScreen {
	private static final String LOG_TAG = "PhoneTab";
	private ArrayList<CallData> mCalls;
	private CallData mCall;

	public CallEndedPhoneScreen(PhoneTab phoneTab) {
		super(phoneTab);
	}

	@Override
	public void showScreen() {

		Log.d(LOG_TAG, "showScreen callEnded");

		// releaseCode is a boxed Integer, but comparisons such as releaseCode == 410 unbox it, so
		// they compare values rather than references.
		Integer releaseCode = 0;
		mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();

		// With no calls there is nothing to summarize, so idle is given -1 in place of a real call
		// id.
		if (mCalls.size() == 0) {
			Log.e(LOG_TAG, "Call list is empty");
			mPhoneTab.getPhoneUiController().idle(-1);
			return;
		}
		// A single call is taken as the ended one whatever its state. Otherwise the first of
		// indices 0, 1 and 2 in STATE_DISCONNECTED wins, e.g. states [connected, disconnected]
		// pick index 1. When none of those qualifies, the method returns without idling or posting
		// a message.
		if (mCalls.size() == 1) {
			mCall = mCalls.get(0);
		} else if (mCalls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			mCall = mCalls.get(0);
		} else if (mCalls.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			mCall = mCalls.get(1);
		} else if (mCalls.size() > 2) {
			if (mCalls.get(2).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
				mCall = mCalls.get(2);
			} else {
				Log.e(LOG_TAG, "Unable to find call");
				return;
			}
		} else {
			Log.e(LOG_TAG, "Unable to find call");
			return;
		}

		releaseCode = mCall.getStatusCode();
		String releaseReason = mCall.getStatusText();

		String header = LocalString.getStr(R.string.tPhoneTabCallEnded);
		String message = new String("");

		if (releaseCode == 410) {
			header = LocalString.getStr(R.string.tPhoneTabTransferComplete);
		} else if (releaseCode == 486 && mCall.getDirection() == ICommLog.DIRECTION_INCOMING) {
			if (!mCall.getCallCancelled()) {
				mPhoneTab.getPhoneUiController().idle(mCall.getCallId());
				if (mCalls.size() > 2) {
					// return to previous state (already exists call on the background)
					mPhoneTab.getPhoneUiController().switchToState(IPhoneUIEvents.EPhoneUIState.eInCall);
				}
				return;
			} else {
				header = LocalString.getStr(R.string.tPhoneTabCallCancelled);
			}
		} else if (releaseCode == 487) {
			if (mCall.getDirection() == ICommLog.DIRECTION_INCOMING) { // missed call
				header = LocalString.getStr(R.string.tPhoneTabMissedCall);
			} else {
				header = LocalString.getStr(R.string.tPhoneTabCallCancelled);
			}
		} else if (releaseCode != 200) { // call failed
			header = LocalString.getStr(R.string.tPhoneTabCallFailed);
			message += releaseCode + " - " + releaseReason + "\n";
		}

		// The name and number share one line, the number after two spaces; getRemoteDisplayName
		// and getRemoteUser must not return null, as length() is called on them directly.
		if (mCall.getRemoteDisplayName().length() > 0) {
			message += mCall.getRemoteDisplayName();
		}
		if (mCall.getRemoteUser().length() > 0) {
			// In the alternate number-format mode reported by Utils, formatPhoneNumber's result is
			// formatted again by Validator.
			if (Utils.isMetaswitch()) {
				String formattedDisplayName = Validator.getMetaswitchFormattedNumber(formatPhoneNumber(mCall
						.getRemoteUser()));
				message += "  " + formattedDisplayName;
			} else {
				message += "  " + formatPhoneNumber(mCall.getRemoteUser());
			}
		}

		Log.d(LOG_TAG,
				"start " + mCall.getCallStartTimestamp() + " answer " + mCall.getCallAnswerTimestamp()
						+ " disconnect " + mCall.getCallDisconnectTimestamp());

		// Duration stays 0 for calls never answered. Otherwise it runs from start to disconnect,
		// rounded to the nearest second: 65,700 ms gives (65700 + 500) / 1000 = 66 s.
		long timeToShow = 0; // number of seconds
		if (mCall.getCallAnswerTimestamp() > 0) {
			timeToShow = (mCall.getCallDisconnectTimestamp() - mCall.getCallStartTimestamp() + 500) / 1000;
		}

		String formattedMinutesAndSeconds;
		// Under an hour, minutes and seconds are shown (66 s gives 1 and 6). From 3600 s up, hours
		// are split out, e.g. 3725 s gives 1 h, 2 min, 5 s.
		if (timeToShow < 3600) {
			formattedMinutesAndSeconds = LocalString.getStr(R.string.minutesAndSeconds, timeToShow / 60,
					timeToShow % 60);
		} else {
			formattedMinutesAndSeconds = LocalString.getStr(
					R.string.hoursMinutesAndSeconds, timeToShow / 3600, (timeToShow / 60) % 60,
					timeToShow % 60);
		}
		message += LocalString.getStr(R.string.tPhoneTabDuration) + " " + formattedMinutesAndSeconds;

		// The account line is added only for a non-null, non-empty nickname.
		if (mCall.getAccountNickname() != null && mCall.getAccountNickname().length() > 0) {
			message += "\n" + LocalString.getStr(R.string.tAccount) + ": " + mCall.getAccountNickname();
		}

		mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(header + "\n" + message,
				StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);

		// Idling with the ended call's id happens only after the message has been posted.
		mPhoneTab.getPhoneUiController().idle(mCall.getCallId());

	}

	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eCallEndedPhoneScreen;
	}

	/**
	 * This screen holds no views or listeners of its own, so there is nothing to release.
	 */
	@Override
	public void onDestroyUI() {

	}

}
