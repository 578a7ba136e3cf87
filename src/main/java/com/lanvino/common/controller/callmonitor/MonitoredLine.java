/*
 * Value holding a monitored line's SIP URI and label, plus its appearance limit and its exclusive,
 * bridge-in and hold-join permissions. Every field is final and is set only by a constructor.
 */
package com.lanvino.common.controller.callmonitor;

/**
 * A line watched by the call monitor, as provisioned in BlfMonitoredLines or ScaMonitoredLines.
 */
public class MonitoredLine {

	private final String mSipUri;
	private final String mLabel;
	private final int mMaxNumberOfAppearances;
	private final boolean mAllowExclusiveCalls;
	private final boolean mAllowBridgeIn;
	private final boolean mAllowHoldJoin;

	/**
	 * Gives zero appearances and turns off exclusive calls, bridge-in and hold-join, for a line
	 * that is known only by URI and label.
	 */
	public MonitoredLine(String sipUri, String label) {
		this(sipUri, label, 0, false, false, false);
	}

	public MonitoredLine(String sipUri, String label, int maxNumberOfAppearances, boolean allowExclusiveCalls,
			boolean allowBridgeIn, boolean allowHoldJoin) {
		mSipUri = sipUri;
		mLabel = label;
		mMaxNumberOfAppearances = maxNumberOfAppearances;
		mAllowExclusiveCalls = allowExclusiveCalls;
		mAllowBridgeIn = allowBridgeIn;
		mAllowHoldJoin = allowHoldJoin;
	}

	public String getSipUri() {
		return mSipUri;
	}

	public String getLabel() {
		return mLabel;
	}

	public int getMaxNumberOfAppearances() {
		return mMaxNumberOfAppearances;
	}

	public boolean isAllowExclusiveCalls() {
		return mAllowExclusiveCalls;
	}

	public boolean isAllowBridgeIn() {
		return mAllowBridgeIn;
	}

	public boolean isAllowHoldJoin() {
		return mAllowHoldJoin;
	}
}
