/*
 * Records analytics events, by event alone or with their time, and ends collection.
 */
package com.lanvino.common.controller.analytics;

public interface IAnalyticsCtrlActions {

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents inEvent);

	void collectAnalyticsData(AnalyticsData analyticsData);

	void destroyCtrl();
}
