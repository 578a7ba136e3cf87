package com.lanvino.common.connectivity;

/**
 * Types reported with connectivity events.
 */
public interface IConnectivityEvents
{
    /**
     * Radio technology of the cellular data connection.
     */
    enum ECellType
    {
        eNone,
        eGprs,
        eEdge,
        e3G,
        e3_5G,
        eEvDo0,
        eEvDoA,
        eLte,
        eUnknown
    }
}
