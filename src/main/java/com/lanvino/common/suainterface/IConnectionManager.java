package com.lanvino.common.suainterface;

/**
 * Watches the device's data connection for the SIP stack and tells its listeners.
 */
public interface IConnectionManager
{
	void start();

	void stop();

	void addListener(IConnectionManagerListener listener);

	void removeListener(IConnectionManagerListener listener);
}
