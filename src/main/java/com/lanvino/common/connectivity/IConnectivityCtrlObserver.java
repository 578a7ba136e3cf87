package com.lanvino.common.connectivity;

/**
 * Changes of the device's data connection and cellular service.
 */
public interface IConnectivityCtrlObserver
{
    enum EDataConType
    {
        eWiFi,
        eCell,
        eOther
    }

    /**
     * State of the cellular voice service.
     */
    enum EServiceState
    {
        eInService,
        eOutOfService,
        eEmergencyOnly,
        ePowerOff
    }

    /**
     * @param simultan true when the cell network carries voice and data at the same time
     */
    void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean simultan);

    void onDataDisconnected_();

    void onDataSuspended(boolean suspended);

    void onCellModeChanged(boolean simultan);

    void onServiceStatusChanged(EServiceState serviceState);
}
