package com.lanvino.common.controller.callmonitor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A monitored line with its calls, as the call monitor shows it.
 */
public class PhoneBox {

	public enum EPhoneBoxType {
		/** Busy lamp field: calls are known by dialog id. */
		BLF,
		/** Shared call appearance: calls are known by appearance number. */
		SCA
	}

	private final String mCallMonitorHandle;
	private final String mLabel;
	private final String mDisplayName;
	private final EPhoneBoxType mType;
	private final List<PhoneBoxCall> mCalls = new ArrayList<PhoneBoxCall>();
	private int mMaxNumberOfAppearances;
	private PhoneBoxCall mFocusedCall;

	public PhoneBox(String callMonitorHandle, String label, String displayName, EPhoneBoxType type) {
		mCallMonitorHandle = callMonitorHandle;
		mLabel = label;
		mDisplayName = displayName;
		mType = type;
	}

	public String getCallMonitorHandle() {
		return mCallMonitorHandle;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public EPhoneBoxType getType() {
		return mType;
	}

	public int getMaxNumberOfAppearances() {
		return mMaxNumberOfAppearances;
	}

	public void setMaxNumberOfAppearances(int maxNumberOfAppearances) {
		mMaxNumberOfAppearances = maxNumberOfAppearances;
	}

	public synchronized List<PhoneBoxCall> getCalls() {
		return new ArrayList<PhoneBoxCall>(mCalls);
	}

	public synchronized PhoneBoxCall getCall(String dialogId) {
		for (PhoneBoxCall call : mCalls) {
			if (dialogId != null && dialogId.equals(call.getDialogId())) {
				return call;
			}
		}
		return null;
	}

	public synchronized PhoneBoxCall getCall(int appearance) {
		for (PhoneBoxCall call : mCalls) {
			if (call.getAppearance() == appearance) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Puts the call in place of the one with the same appearance (SCA) or dialog id (BLF), or adds
	 * it.
	 */
	public synchronized void addOrUpdateCall(PhoneBoxCall call) {
		PhoneBoxCall existing = mType == EPhoneBoxType.SCA ? getCall(call.getAppearance()) : getCall(call.getDialogId());
		if (existing != null) {
			mCalls.set(mCalls.indexOf(existing), call);
			if (mFocusedCall == existing) {
				mFocusedCall = call;
			}
		} else {
			mCalls.add(call);
		}
	}

	public synchronized void removeCall(String dialogId) {
		PhoneBoxCall call = getCall(dialogId);
		if (call != null) {
			mCalls.remove(call);
			if (mFocusedCall == call) {
				mFocusedCall = null;
			}
		}
	}

	public synchronized void setFocusedCall(PhoneBoxCall call) {
		mFocusedCall = call;
	}

	/**
	 * The call the user picked; otherwise a ringing call, otherwise the first call that is not
	 * idle, otherwise null.
	 */
	public synchronized PhoneBoxCall getFocusedCall() {
		if (mFocusedCall != null && mCalls.contains(mFocusedCall)) {
			return mFocusedCall;
		}
		PhoneBoxCall firstBusy = null;
		for (PhoneBoxCall call : mCalls) {
			if (call.getState() == EPhoneBoxCallState.INCOMING) {
				return call;
			}
			if (firstBusy == null && call.getState() != EPhoneBoxCallState.UNAVAILABLE) {
				firstBusy = call;
			}
		}
		return firstBusy;
	}
}
