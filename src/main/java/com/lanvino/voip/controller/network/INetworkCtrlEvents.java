/*
 * Query side of the network controller: the current connection type and the underlying
 * connectivity controller.
 */
package com.lanvino.voip.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;

public interface INetworkCtrlEvents {
	
	INetworkCtrlObserver.EConnType getConnectionStatus();
	
	IConnectivityController getConnectivityCtrl();
	
}
