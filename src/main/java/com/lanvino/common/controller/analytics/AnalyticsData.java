/*
 * Pairs an analytics event with its time in epoch milliseconds. The one-argument constructor
 * stamps the current time, and GenericAnalyticsController stores that time as the event's last
 * occurrence.
 */
package com.lanvino.common.controller.analytics;

/**
 * One collected analytics event.
 */
public class AnalyticsData {

	private final AnalyticsControllerConstants.EAnalyticsEvents mEvent;
	private final long mTimeMillis;

	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event) {
		this(event, System.currentTimeMillis());
	}

	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event, long timeMillis) {
		mEvent = event;
		mTimeMillis = timeMillis;
	}

	public AnalyticsControllerConstants.EAnalyticsEvents getEvent() {
		return mEvent;
	}

	public long getTimeMillis() {
		return mTimeMillis;
	}
}
