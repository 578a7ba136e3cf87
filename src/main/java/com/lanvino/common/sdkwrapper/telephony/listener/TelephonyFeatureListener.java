/*
 * Receives a feature's progress reports, any number of them, and at most one success or failure
 * per run.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

public interface TelephonyFeatureListener {
	void executionSuccess(TelephonyFeatureEvent event);

	void executionProgress(TelephonyFeatureEvent event);

	void executionFailure(TelephonyFeatureEvent event);
}
