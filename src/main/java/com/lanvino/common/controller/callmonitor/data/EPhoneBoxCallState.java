package com.lanvino.common.controller.callmonitor.data;

import android.graphics.Color;

/**
 * State of one call (appearance) of a monitored line, with the colour of its bar.
 */
public enum EPhoneBoxCallState {
	UNAVAILABLE(Color.LTGRAY),
	INCOMING(0xFFFF9800),
	ACTIVE_LOCAL(0xFF4CAF50),
	ACTIVE_REMOTE(0xFFF44336),
	ACTIVE_REMOTE_NO_ACTION(0xFFB71C1C),
	LOCAL_HOLD(0xFFFFEB3B),
	PARKED(0xFF2196F3),
	PARKED_NO_ACTION(0xFF0D47A1),
	EXCLUSIVE(0xFF9C27B0),
	BAR_ONLY_GREEN(0xFF4CAF50);

	private final int mBarColor;

	EPhoneBoxCallState(int barColor) {
		mBarColor = barColor;
	}

	public int getBarColor() {
		return mBarColor;
	}
}
