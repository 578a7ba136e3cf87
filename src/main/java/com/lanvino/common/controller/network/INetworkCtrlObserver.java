package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Data connection changes as the application sees them.
 */
public interface INetworkCtrlObserver extends IRealCtrlObserver
{
    enum EConnType
    {
        /** No connectivity report received yet. */
        Initial("Initial"),
        None("None"),
        Wifi("WiFi"),
        CellHighSpeed("Cell high speed"),
        CellLowSpeed("Cell low speed");

        private final String mName;

        EConnType(String name)
        {
            mName = name;
        }

        public String getName()
        {
            return mName;
        }
    }

    void onDataConnected(EConnType conType);

    void onDataDisconnected();

    /**
     * @param name the network whose connection was lost
     */
    void onConnectionLost(String name);
}
