package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;

public interface CallFeatureListener {
	/**
	 * event may be null when the feature gives no status.
	 */
	void featureCompleted(CallFeatureEvent event);
}
