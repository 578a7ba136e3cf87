package com.lanvino.common.controller.callmonitor;

/**
 * The call monitor, which shows the lines watched through the busy lamp field and the shared
 * call appearances.
 */
public interface ICallMonitorActions {

	/** Drops every shown line, e.g. when the monitoring account goes offline. */
	void clearAllMonitoringData();
}
