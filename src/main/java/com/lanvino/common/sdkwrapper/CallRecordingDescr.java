package com.lanvino.common.sdkwrapper;

/**
 * One call recording session of the SDK: its handle, the one or two calls whose audio it records
 * (callId2 is -1 for a single call), and whether it is paused and may resume by itself.
 */
public class CallRecordingDescr {
	private final int mCallRecordingHandle;
	private final int mCallId1;
	private int mCallId2;
	private boolean mPaused;
	private boolean mAutomaticResumePossible;

	CallRecordingDescr(int callId1, int callId2, int callRecordingHandle) {
		mCallId1 = callId1;
		mCallId2 = callId2;
		mCallRecordingHandle = callRecordingHandle;
	}

	public int getCallRecordingHandle() {
		return mCallRecordingHandle;
	}

	public int getCallId1() {
		return mCallId1;
	}

	public int getCallId2() {
		return mCallId2;
	}

	public void setCallId2(int callId2) {
		mCallId2 = callId2;
	}

	public boolean isCallRecordingPaused() {
		return mPaused;
	}

	public boolean isAutomaticResumePossible() {
		return mAutomaticResumePossible;
	}

	/**
	 * automaticResumePossible marks a pause that ends by itself (e.g. while the call is held).
	 */
	public void setCallRecordingPaused(boolean paused, boolean automaticResumePossible) {
		mPaused = paused;
		mAutomaticResumePossible = automaticResumePossible;
	}

	boolean hasCall(int callId) {
		return callId != -1 && (mCallId1 == callId || mCallId2 == callId);
	}

	/**
	 * True for the same calls, in either order; {a} and {a, -1} are the same.
	 */
	boolean matches(int[] callIds) {
		int id1 = callIds[0];
		int id2 = callIds.length > 1 ? callIds[1] : -1;
		return (mCallId1 == id1 && mCallId2 == id2) || (id2 != -1 && mCallId1 == id2 && mCallId2 == id1);
	}

	public String dumpCallIds() {
		return "[" + mCallId1 + ", " + mCallId2 + "]";
	}
}
