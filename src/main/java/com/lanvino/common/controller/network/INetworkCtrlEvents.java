package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;

/**
 * Queries of the network controller; changes reach observers through INetworkCtrlObserver.
 */
public interface INetworkCtrlEvents
{
    INetworkCtrlObserver.EConnType getConnectionStatus();

    IConnectivityController getConnectivityCtrl();

    /**
     * True while the cellular (voice) service is in service.
     */
    boolean isCellServiceReady();

    /**
     * @param connectIfDisconnected also return an interface that is down, so the caller can bring
     *                              it up
     * @return the first non-loopback, non-VPN interface with an address, or null
     */
    NetworkController.NetworkInterfaceInfo getDirectConnNetworkInterface(boolean connectIfDisconnected);

    /**
     * @return the first VPN (tun/ppp/ipsec) interface with an address, or null
     */
    NetworkController.NetworkInterfaceInfo getVpnNetworkInterface(boolean connectIfDisconnected);
}
