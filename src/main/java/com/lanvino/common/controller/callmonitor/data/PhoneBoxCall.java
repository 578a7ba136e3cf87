/*
 * Mutable record of one call on a monitored line. Its state picks the bar colour through
 * EPhoneBoxCallState. PhoneBox.addOrUpdateCall matches it by appearance on SCA lines and by dialog
 * id on BLF lines. The call data id links it to a call of this application. The start timestamp is
 * set at construction and is what getCallDuration measures from.
 */
package com.lanvino.common.controller.callmonitor.data;

/**
 * One call of a monitored line. BLF lines know their calls by dialog id, SCA lines by appearance
 * number.
 */
public class PhoneBoxCall {

	/** What the user may do with a call of another line. */
	public enum ECallActionMode {
		BARGE_NORMAL,
		BARGE_WHISPER,
		BARGE_LISTEN
	}

	/** Not linked to a call of this application. */
	public static final int NO_CALL_DATA_ID = -1;

	private int mAppearance;
	private EPhoneBoxCallState mState;
	private String mDialogId;
	private String mLocalUser;
	private String mLocalLineUri;
	private String mRemoteUser;
	private String mRemoteLineUri;
	private String mDisplayName;
	private long mCallStartTimestamp;
	private boolean mExclusive;
	/**
	 * Starts as an empty array rather than null, so callers can loop over it before any modes are
	 * set; the setter stores whatever array it is given.
	 */
	private ECallActionMode[] mAllowedBargeInModes = new ECallActionMode[0];
	private boolean mAllowedSilentAlertMode;
	/**
	 * Starts as NO_CALL_DATA_ID and stays unlinked until setCallDataId is called.
	 */
	private int mCallDataId = NO_CALL_DATA_ID;

	public PhoneBoxCall(int appearance, EPhoneBoxCallState state, String dialogId, String localUser,
			String localLineUri, String remoteUser, String remoteLineUri) {
		mAppearance = appearance;
		mState = state;
		mDialogId = dialogId;
		mLocalUser = localUser;
		mLocalLineUri = localLineUri;
		mRemoteUser = remoteUser;
		mRemoteLineUri = remoteLineUri;
		// Construction counts as the start, so a new call shows a duration near zero until
		// setCallStartTimestamp moves the start.
		mCallStartTimestamp = System.currentTimeMillis();
	}

	public int getAppearance() {
		return mAppearance;
	}

	public void setAppearance(int appearance) {
		mAppearance = appearance;
	}

	public EPhoneBoxCallState getState() {
		return mState;
	}

	public void setState(EPhoneBoxCallState state) {
		mState = state;
	}

	public String getDialogId() {
		return mDialogId;
	}

	public void setDialogId(String dialogId) {
		mDialogId = dialogId;
	}

	public String getLocalUser() {
		return mLocalUser;
	}

	public void setLocalUser(String localUser) {
		mLocalUser = localUser;
	}

	public String getLocalLineUri() {
		return mLocalLineUri;
	}

	public void setLocalLineUri(String localLineUri) {
		mLocalLineUri = localLineUri;
	}

	public String getRemoteUser() {
		return mRemoteUser;
	}

	public void setRemoteUser(String remoteUser) {
		mRemoteUser = remoteUser;
	}

	public String getRemoteLineUri() {
		return mRemoteLineUri;
	}

	public void setRemoteLineUri(String remoteLineUri) {
		mRemoteLineUri = remoteLineUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public long getCallStartTimestamp() {
		return mCallStartTimestamp;
	}

	public void setCallStartTimestamp(long callStartTimestamp) {
		mCallStartTimestamp = callStartTimestamp;
	}

	/** Milliseconds since the call entered its present state. */
	public long getCallDuration() {
		// Example: a start of 1000 ms read at 4500 ms gives 3500 ms; a start set later than the
		// current time gives a negative value.
		return System.currentTimeMillis() - mCallStartTimestamp;
	}

	public boolean isExclusive() {
		return mExclusive;
	}

	public void setExclusive(boolean exclusive) {
		mExclusive = exclusive;
	}

	public ECallActionMode[] getAllowedBargeInModes() {
		return mAllowedBargeInModes;
	}

	public void setAllowedBargeInModes(ECallActionMode[] modes) {
		mAllowedBargeInModes = modes;
	}

	public boolean isAllowedSilentAlertMode() {
		return mAllowedSilentAlertMode;
	}

	public void setAllowedSilentAlertMode(boolean allowed) {
		mAllowedSilentAlertMode = allowed;
	}

	public int getCallDataId() {
		return mCallDataId;
	}

	public void setCallDataId(int callDataId) {
		mCallDataId = callDataId;
	}
}
