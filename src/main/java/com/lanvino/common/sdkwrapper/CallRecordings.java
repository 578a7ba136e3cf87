package com.lanvino.common.sdkwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The call recording sessions that are open, looked up by the calls they record.
 */
public class CallRecordings {
	private final List<CallRecordingDescr> mDescrs = new ArrayList<CallRecordingDescr>();

	public synchronized void put(int[] callIds, int callRecordingHandle) {
		mDescrs.add(new CallRecordingDescr(callIds[0], callIds.length > 1 ? callIds[1] : -1, callRecordingHandle));
	}

	/**
	 * The session recording exactly these calls, or null.
	 */
	public synchronized CallRecordingDescr getCallRecDescr(int[] callIds) {
		for (CallRecordingDescr d : mDescrs) {
			if (d.matches(callIds))
				return d;
		}
		return null;
	}

	/**
	 * The session that records this call together with another one, or null.
	 */
	public synchronized CallRecordingDescr getCallRecDescrWithTwoAudioStreams(int callId) {
		for (CallRecordingDescr d : mDescrs) {
			if (d.getCallId2() != -1 && d.hasCall(callId))
				return d;
		}
		return null;
	}

	/**
	 * True when a running (not paused) session records this call.
	 */
	public synchronized boolean isPartOfActiveCallRecording(int callId) {
		for (CallRecordingDescr d : mDescrs) {
			if (d.hasCall(callId) && !d.isCallRecordingPaused())
				return true;
		}
		return false;
	}

	public synchronized boolean isCallRecordingActive(int[] callIds) {
		CallRecordingDescr d = getCallRecDescr(callIds);
		return d != null && !d.isCallRecordingPaused();
	}

	public synchronized boolean isCallRecordingPaused(int[] callIds) {
		CallRecordingDescr d = getCallRecDescr(callIds);
		return d != null && d.isCallRecordingPaused();
	}

	public synchronized void remove(CallRecordingDescr descr) {
		mDescrs.remove(descr);
	}

	public synchronized void removeAllCallRecDescr() {
		mDescrs.clear();
	}

	public synchronized int size() {
		return mDescrs.size();
	}

	public synchronized CallRecordingDescr getAtIndex(int index) {
		return mDescrs.get(index);
	}
}
