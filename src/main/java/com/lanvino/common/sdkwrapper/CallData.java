/*
 * Keeps the state of one call, changed through its setters. The constructor runs setRemoteUri, so
 * the remote user, domain and display name are set from the start. Names for display are layered:
 * a contact name beats the display name the far end sent, which in turn beats the bare user or
 * user@domain. Two clocks are kept: mCallTimer on the uptime clock, restarted by setAnswered, and
 * wall-clock timestamps for start, answer and disconnect. isVoiceMail looks the account up by
 * mAccountNickname through the accounts controller, so it only matches once that nickname is set.
 */
package com.lanvino.common.sdkwrapper;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.Conversation;

import java.util.List;

/**
 * State of one call: the remote party parsed from the SIP URI, hold and conference flags, media
 * status, and the timestamps of each phase of the call. The call id is the handle of the SDK
 * conversation.
 */
public class CallData {

	/**
	 * Every new call starts as Generic; only setCallType changes it.
	 */
	public enum ECallType {
		Generic,
		AutoAnswer,
		PullCall,
		Blf,
		Sca,
		INTERCOM_1TO1,
		INTERCOM_1TOMANY
	}

	/**
	 * Codec names and the voice quality report of the call, kept for analytics.
	 */
	public static class AnalyticsData {
		/**
		 * These default to empty strings, so the getters return null only if a setter was given
		 * null.
		 */
		private String mAudioCodec = "";
		private String mVideoCodec = "";
		private String mVQmonReport = "";

		public String getAudioCodec() {
			return mAudioCodec;
		}

		public void setAudioCodec(String codec) {
			mAudioCodec = codec;
		}

		public String getVideoCodec() {
			return mVideoCodec;
		}

		public void setVideoCodec(String codec) {
			mVideoCodec = codec;
		}

		public String getVQmonReport() {
			return mVQmonReport;
		}

		public void setVQmonReport(String report) {
			mVQmonReport = report;
		}
	}

	private static final String LOG_TAG = "CallData";

	/**
	 * Can be changed later through setCallId, and toString and every getter then report the new
	 * handle.
	 */
	private int mCallId;
	private String mRemoteUri;
	private String mRemoteUser;
	private String mRemoteDomain;
	private String mRemoteDisplayName;
	/**
	 * Both display-name setters turn null into "", so getRemoteDisplayName can pick between the
	 * two names with a plain emptiness check.
	 */
	private String mContactDisplayName = "";
	private String mContactMethod;
	private Bitmap mPhoto;
	private Bitmap mRemotePhoto;
	private String mRemoteUserFacebookUid;
	private int mStatusCode;
	private String mStatusText = "";
	private String mMediaCodec = "";
	private String mCallInfo;
	private String mAlertInfoHeader;
	private String mCallMonitorBoxId;
	private String mDialogId;
	private String mAccountNickname = "";
	private boolean mIsAudioEncrypted;
	private boolean mIsVideoEncrypted;
	private boolean mSecureMediaAvailable;
	private boolean mOnHold;
	private boolean mRemoteHold;
	private boolean mForcedHoldByVOIPCall;
	/**
	 * -1 means no call id has been set.
	 */
	private int mForcedHoldByVOIPCallId = -1;
	private boolean mInConference;
	private boolean mInServerConference;
	private boolean mCallCancelled;
	private boolean mCallRejected;
	private boolean mCallBeingReplaced;
	private boolean mBlindTransferInited;
	private boolean mVideoLocalInited;
	private boolean mSpeakerphoneMode;
	private boolean mSuppressLog;
	private boolean mCallDispositionVM;
	private boolean mPreConfHold;
	/**
	 * The state setters are independent: setCallState does not copy the old state into mPrevState,
	 * so the caller must set both.
	 */
	private ICallStateObserver.ECallStates mState = ICallStateObserver.ECallStates.STATE_NULL;
	private ICallStateObserver.ECallStates mPrevState = ICallStateObserver.ECallStates.STATE_NULL;
	private ICallStateObserver.EMediaStatus mAudioMediaStatus = ICallStateObserver.EMediaStatus.NONE;
	private ICallStateObserver.EMediaStatus mVideoMediaStatus = ICallStateObserver.EMediaStatus.NONE;
	private ECallType mCallType = ECallType.Generic;
	private List<Conversation.MediaInfo> mRemoteMediaInfo;
	private final AnalyticsData mAnalyticsData = new AnalyticsData();

	/**
	 * Uptime clock of the call start, reset when the call is answered; the call duration is measured
	 * against SystemClock.uptimeMillis.
	 */
	private long mCallTimer;
	/**
	 * Wall-clock milliseconds; the answer and disconnect timestamps stay 0 until setAnswered or
	 * setCallDisconnectTimestamp sets them.
	 */
	private long mCallStartTimestamp;
	private long mCallAnswerTimestamp;
	private long mCallDisconnectTimestamp;
	/**
	 * 0 outgoing, 1 incoming.
	 */
	private int mDirection = 0;

	/**
	 * Passes no display name, so the name comes from the URI alone.
	 */
	public CallData(int callId, String remoteUri) {
		this(callId, remoteUri, null);
	}

	public CallData(int callId, String remoteUri, String remoteDisplayName) {
		Log.d(LOG_TAG, "new callData - callId " + callId + " remoteUri " + remoteUri);
		mCallId = callId;
		// setRemoteUri calls trim and indexOf on its argument, so a null URI would throw; "" gives
		// an empty user and domain instead.
		setRemoteUri(remoteUri == null ? "" : remoteUri);
		// Must come after setRemoteUri, which overwrites mRemoteDisplayName with the parsed name;
		// a non-empty argument here wins over the URI.
		if (!TextUtils.isEmpty(remoteDisplayName))
			mRemoteDisplayName = remoteDisplayName;
		// The uptime clock stops in deep sleep and is not affected by changes to the wall clock,
		// unlike the start timestamp on the next line.
		mCallTimer = SystemClock.uptimeMillis();
		mCallStartTimestamp = System.currentTimeMillis();
	}

	public int getCallId() {
		return mCallId;
	}

	public void setCallId(int callId) {
		mCallId = callId;
	}

	public String getRemoteUri() {
		return mRemoteUri;
	}

	/**
	 * Re-derives the user, domain and display name from the URI, e.g. "Ann" &lt;sip:100@host&gt;
	 * gives Ann, 100 and host.
	 */
	public void setRemoteUri(String remoteUri) {
		mRemoteUri = remoteUri;
		// Taken from the raw string before it is stripped, since the display name is the text in
		// front of '<'.
		mRemoteDisplayName = extractDisplayName(remoteUri);
		String address = remoteUri;
		int lt = address.indexOf('<');
		if (lt >= 0) {
			int gt = address.indexOf('>', lt);
			// Without a closing '>' the rest of the string after '<' is used, so "<sip:100@host"
			// still parses.
			address = gt > lt ? address.substring(lt + 1, gt) : address.substring(lt + 1);
		}
		// Drops one "sip:" or "sips:" prefix, then a "tel:" prefix. For example "tel:+1555"
		// becomes "+1555", with no domain.
		address = address.trim().replaceFirst("^sips?:", "").replaceFirst("^tel:", "");
		int semi = address.indexOf(';');
		// URI parameters are cut off, so "100@host;transport=tcp" gives user 100 and domain host.
		if (semi >= 0)
			address = address.substring(0, semi);
		int at = address.indexOf('@');
		mRemoteUser = at >= 0 ? address.substring(0, at) : address;
		// Without '@' the whole address is the user and the domain is "", for example "sip:100"
		// gives user 100.
		mRemoteDomain = at >= 0 ? address.substring(at + 1) : "";
	}

	public String getRemoteUser() {
		return mRemoteUser;
	}

	public String getRemoteDomain() {
		return mRemoteDomain;
	}

	public String getRemoteUserWithDomain() {
		// Checking the domain avoids a trailing "@" when the URI had no host part.
		return TextUtils.isEmpty(mRemoteDomain) ? mRemoteUser : mRemoteUser + "@" + mRemoteDomain;
	}

	/**
	 * The contact's name when one is known, else the display name the far end sent.
	 */
	public String getRemoteDisplayName() {
		return TextUtils.isEmpty(mContactDisplayName) ? mRemoteDisplayName : mContactDisplayName;
	}

	public void setRemoteDisplayName(String name) {
		// null is stored as "", so getRemoteDisplayName falls back cleanly.
		mRemoteDisplayName = name == null ? "" : name;
	}

	public String getContactDisplayName() {
		return mContactDisplayName;
	}

	public void setContactDisplayName(String name) {
		mContactDisplayName = name == null ? "" : name;
	}

	public String getContactMethod() {
		return mContactMethod;
	}

	/**
	 * The name to show for the call: the display name, else the remote user, with the domain when
	 * showFullDomain is set.
	 */
	public String getCallDisplayString(boolean showFullDomain) {
		String name = getRemoteDisplayName();
		if (!TextUtils.isEmpty(name))
			return name;
		// Example with no names: for sip:100@host this gives "100@host" when showFullDomain is set
		// and "100" when it is not.
		return showFullDomain ? getRemoteUserWithDomain() : mRemoteUser;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	public Bitmap getRemotePhoto() {
		return mRemotePhoto;
	}

	public void setRemotePhoto(Bitmap photo) {
		mRemotePhoto = photo;
	}

	/** The social-network user id of the far end, null when none is known. */
	public String getRemoteUserFacebookUid() {
		return mRemoteUserFacebookUid;
	}

	public void setRemoteUserFacebookUid(String uid) {
		mRemoteUserFacebookUid = uid;
	}

	/** Whether the call was on hold when it was joined to a conference. */
	public boolean getPreConfHold() {
		return mPreConfHold;
	}

	public void setPreConfHold(boolean held) {
		mPreConfHold = held;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public String getStatusText() {
		return mStatusText;
	}

	public void setStatusText(String statusText) {
		mStatusText = statusText;
	}

	public String getMediaCodec() {
		return mMediaCodec;
	}

	public void setMediaCodec(String mediaCodec) {
		mMediaCodec = mediaCodec;
	}

	public String getCallInfo() {
		return mCallInfo;
	}

	public void setCallInfo(String callInfo) {
		mCallInfo = callInfo;
	}

	public void setAlertInfoHeader(String alertInfo) {
		mAlertInfoHeader = alertInfo;
	}

	public void setCallMonitorBoxId(String id) {
		mCallMonitorBoxId = id;
	}

	public String getDialogId() {
		return mDialogId;
	}

	public void setDialogId(String dialogId) {
		mDialogId = dialogId;
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String nickname) {
		mAccountNickname = nickname == null ? "" : nickname;
	}

	public Boolean getIsAudioEncrypted() {
		// Boxed from the primitive field, so the result is never null.
		return mIsAudioEncrypted;
	}

	public void setIsAudioEncrypted(boolean value) {
		mIsAudioEncrypted = value;
	}

	public boolean getIsVideoEncrypted() {
		return mIsVideoEncrypted;
	}

	public void setIsVideoEncrypted(boolean value) {
		mIsVideoEncrypted = value;
	}

	public void setSecureMediaAvailable(boolean value) {
		mSecureMediaAvailable = value;
	}

	public boolean getOnHold() {
		return mOnHold;
	}

	public void setOnHold(boolean onHold) {
		mOnHold = onHold;
	}

	public boolean getRemoteHold() {
		return mRemoteHold;
	}

	public void setRemoteHold(boolean remoteHold) {
		mRemoteHold = remoteHold;
	}

	public void setForcedHoldByVOIPCall(boolean value) {
		mForcedHoldByVOIPCall = value;
	}

	public void setForcedHoldByVOIPCallId(int callId) {
		mForcedHoldByVOIPCallId = callId;
	}

	public boolean getInConference() {
		return mInConference;
	}

	public void setInConference(boolean inConference) {
		mInConference = inConference;
	}

	public boolean getInServerConference() {
		return mInServerConference;
	}

	public void setInServerConference(boolean inServerConference) {
		mInServerConference = inServerConference;
	}

	public void setCallCancelled(boolean callCancelled) {
		mCallCancelled = callCancelled;
	}

	public boolean getCallCancelled() {
		return mCallCancelled;
	}

	public void setCallRejected(boolean callRejected) {
		mCallRejected = callRejected;
	}

	public boolean getCallRejected() {
		return mCallRejected;
	}

	public boolean isCallBeingReplaced() {
		return mCallBeingReplaced;
	}

	public void setCallBeingReplaced(boolean value) {
		mCallBeingReplaced = value;
	}

	public boolean isBlindTransferInited() {
		return mBlindTransferInited;
	}

	public void setBlindTransferInited(boolean value) {
		mBlindTransferInited = value;
	}

	public boolean isVideoLocalInited() {
		return mVideoLocalInited;
	}

	public void setVideoLocalInited(boolean value) {
		mVideoLocalInited = value;
	}

	public void setSpeakerphoneMode(boolean on) {
		mSpeakerphoneMode = on;
	}

	public boolean getSpeakerphoneMode() {
		return mSpeakerphoneMode;
	}

	public void setSuppressLog(boolean suppress) {
		mSuppressLog = suppress;
	}

	public boolean getSuppressLog() {
		return mSuppressLog;
	}

	/** Whether the incoming call was sent to voicemail by a call disposition. */
	public boolean isCallDispositionVM() {
		return mCallDispositionVM;
	}

	public void setCallDispositionVM(boolean value) {
		mCallDispositionVM = value;
	}

	public ICallStateObserver.ECallStates getCallState() {
		return mState;
	}

	public void setCallState(ICallStateObserver.ECallStates state) {
		mState = state;
	}

	public ICallStateObserver.ECallStates getPrevCallState() {
		return mPrevState;
	}

	public void setPrevCallState(ICallStateObserver.ECallStates state) {
		mPrevState = state;
	}

	public ICallStateObserver.EMediaStatus getAudioMediaStatus() {
		return mAudioMediaStatus;
	}

	public void setAudioMediaStatus(ICallStateObserver.EMediaStatus status) {
		mAudioMediaStatus = status;
	}

	public ICallStateObserver.EMediaStatus getVideoMediaStatus() {
		return mVideoMediaStatus;
	}

	public void setVideoMediaStatus(ICallStateObserver.EMediaStatus status) {
		mVideoMediaStatus = status;
	}

	public ECallType getCallType() {
		return mCallType;
	}

	public void setCallType(ECallType type) {
		mCallType = type;
	}

	public List<Conversation.MediaInfo> getRemoteMediaInfo() {
		return mRemoteMediaInfo;
	}

	public void setRemoteMediaInfo(List<Conversation.MediaInfo> mediaInfo) {
		mRemoteMediaInfo = mediaInfo;
	}

	public AnalyticsData getAnalyticsData() {
		return mAnalyticsData;
	}

	public long getCallTimer() {
		return mCallTimer;
	}

	public long getCallStartTimestamp() {
		return mCallStartTimestamp;
	}

	/**
	 * Marks the call answered: the answer time is recorded and the call timer restarts.
	 */
	public void setAnswered() {
		mCallAnswerTimestamp = System.currentTimeMillis();
		// Re-basing the timer here makes uptimeMillis minus getCallTimer measure talk time from
		// the answer, not ring time from creation.
		mCallTimer = SystemClock.uptimeMillis();
	}

	public long getCallAnswerTimestamp() {
		return mCallAnswerTimestamp;
	}

	public void setCallDisconnectTimestamp(long ts) {
		mCallDisconnectTimestamp = ts;
	}

	public long getCallDisconnectTimestamp() {
		return mCallDisconnectTimestamp;
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		// Stored as given; only 0 and 1 have a meaning according to the field's comment.
		mDirection = direction;
	}

	/**
	 * A call can be transferred once it is connected (held or not) and not part of a conference.
	 */
	public boolean isTransferPossible() {
		// Both the local and the server conference flags block a transfer, whatever the state.
		return (mState == ICallStateObserver.ECallStates.STATE_CONFIRMED || mState == ICallStateObserver.ECallStates.STATE_ON_HOLD)
				&& !mInConference && !mInServerConference;
	}

	/**
	 * True when the remote user is the voice mail number of the call's account.
	 */
	public boolean isVoiceMail() {
		Account account = Controllers.get().accounts.getAccount(mAccountNickname);
		// An unknown nickname, including the default "", finds no account and gives false.
		if (account == null)
			return false;
		String vm = account.getStr(EAccSetting.VMNumber);
		// Matches either the bare user or user@domain. For example, a VMNumber of "100" matches
		// sip:100@host, while an empty VMNumber never matches.
		return !TextUtils.isEmpty(vm) && (vm.equals(mRemoteUser) || vm.equals(getRemoteUserWithDomain()));
	}

	/**
	 * For "Ann" &lt;sip:100@host&gt; the display name is Ann; a bare sip:100@host has none.
	 */
	private static String extractDisplayName(String uri) {
		String temp = uri.trim();
		int lt = temp.indexOf('<');
		if (lt < 0)
			return "";
		temp = temp.substring(0, lt).trim();
		// Strips one pair of surrounding quotes only. An unquoted name such as Ann <sip:100@host>
		// is returned as is, and a lone quote character is kept.
		if (temp.length() > 1 && temp.charAt(0) == '"' && temp.charAt(temp.length() - 1) == '"')
			temp = temp.substring(1, temp.length() - 1);
		return temp;
	}

	@Override
	public String toString() {
		// Only the id, raw URI and state, so it is short enough for log lines.
		return "CallData[" + mCallId + " " + mRemoteUri + " " + mState + "]";
	}
}
