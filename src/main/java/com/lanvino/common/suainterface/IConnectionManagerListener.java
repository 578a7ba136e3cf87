package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver;

/**
 * Told when the data connection comes up (with its type) and when it goes away.
 */
public interface IConnectionManagerListener
{
	void dataConnected(INetworkCtrlObserver.EConnType connType);

	void dataDisconnected();
}
