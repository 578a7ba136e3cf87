/*
 * Controller state-machine context that adds a readable and writable network connection type to
 * IGenericContext.
 */
package com.lanvino.voip.controller;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;

public interface ICtrlContext extends IGenericContext
{
	INetworkCtrlObserver.EConnType getConnectionType();	
	void setConnectionType(INetworkCtrlObserver.EConnType type);
}
