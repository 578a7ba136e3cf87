package com.lanvino.common.connectivity;

import com.lanvino.common.util.IObservable;

/**
 * Current data connection of the device, with an observable for its changes.
 */
public interface IConnectivityController
{
    /**
     * @return null while there is no data connection
     */
    IConnectivityCtrlObserver.EDataConType getConnectionType();

    IConnectivityEvents.ECellType getCellModeType();

    IConnectivityCtrlObserver.EServiceState getServiceState();

    IObservable<IConnectivityCtrlObserver> getObservable();
}
