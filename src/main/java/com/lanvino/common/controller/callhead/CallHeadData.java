/*
 * Pairs a CallData with an optional bitmap and an optional click action. Identity is the string
 * "remoteUri | callId", so heads built at different times for the same call are equal and can be
 * diffed in sets.
 */
package com.lanvino.common.controller.callhead;

import android.graphics.Bitmap;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.Set;

public class CallHeadData {
	private Bitmap mImage;
	private CallData mCallData;
	private int hashCode;
	private Set<CallData> mConferenceCalls;
	private Runnable mAction;
	
	public CallHeadData(CallData data) throws Exception {
		this(data, null);
	}
	
	public CallHeadData(CallData data, Runnable action) {
		mCallData = data;
		mAction = action;
	}
	
	public void activate() {
		if (mAction != null)
			mAction.run();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CallHeadData other = (CallHeadData) obj;

		// Checks the cached hash first as a quick reject, then the full identity string.
		return hashCode() == other.hashCode() && toString().equals(other.toString());
	}


	public CallData getCallData() {
		return mCallData;
	}
	
	public Bitmap getImage() {
		return mImage;
	}
	
	@Override
	public int hashCode() {
		// Uses the same formula as String.hashCode on toString() and caches it in the field. A
		// string whose hash is 0 is therefore recomputed on every call, since 0 means "not yet
		// computed".
		int h = hashCode;
		if (h == 0) {
			String s = toString();
			h = 0;
			if (s.length() == 0) return 0;

			for (int i = 0; i < s.length(); i++) {
				h = 31 * h + s.charAt(i);
			}
			hashCode = h;
		}
		return h;
	}

	public boolean isConferenceHead() {
		return mConferenceCalls != null && !mConferenceCalls.isEmpty();
	}
	
	public void setImage(Bitmap image) {
		mImage = image;
	}

	@Override
	public String toString() {
		return getCallData().getRemoteUri() + " | " + getCallData().getCallId();
	}
}
