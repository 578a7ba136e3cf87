/*
 * Creates a ConnectivityController at start and listens to it. Each report of a data connection or
 * disconnection becomes an EConnType held in a volatile field, and the change is passed on to this
 * controller's own observers. Queries return that last type or the cell service state, or walk the
 * system's network interfaces to find one. The connectivity controller is created and observed in
 * onStartCtrl, started in onReadyCtrl, and closed and detached in onDestroyCtrl, so every query
 * needs onStartCtrl to have run first.
 */
package com.lanvino.common.controller.network;

import android.content.Context;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Turns connectivity events into the application's connection type (WiFi, fast or slow cell,
 * none) and reports it to observers. Cell types 3G, 3.5G, EV-DO and LTE count as high speed.
 */
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents>
        implements INetworkCtrlEvents, IConnectivityCtrlObserver
{
    private static final String LOG_TAG = "NetworkController";

    /**
     * A network interface and its first address.
     */
    public static class NetworkInterfaceInfo
    {
        public final String name;
        /**
         * Host address text of the first non-link-local address that findInterface found on this
         * interface.
         */
        public final String address;
        /**
         * The interface state at lookup time; it is false only when down interfaces were included
         * in the search.
         */
        public final boolean isUp;

        public NetworkInterfaceInfo(String name, String address, boolean isUp)
        {
            this.name = name;
            this.address = address;
            this.isUp = isUp;
        }

        @Override
        public String toString()
        {
            return name + " " + address + (isUp ? " up" : " down");
        }
    }

    private ConnectivityController mConnCtrl;
    /**
     * Stays Initial until the first connectivity report; volatile so that a read on any thread
     * sees the latest value written.
     */
    private volatile INetworkCtrlObserver.EConnType mCurrConnType = INetworkCtrlObserver.EConnType.Initial;

    @Override
    public INetworkCtrlEvents getEvents()
    {
        return this;
    }

    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        // Observed from here on, before onReadyCtrl starts it, so the reports sent once it starts
        // reach this controller.
        mConnCtrl = new ConnectivityController(context);
        mConnCtrl.getObservable().attachObserver(this);
    }

    @Override
    public void onReadyCtrl()
    {
        mConnCtrl.start();
    }

    @Override
    public void onDestroyCtrl()
    {
        mConnCtrl.close();
        mConnCtrl.getObservable().detachObserver(this);
    }

    @Override
    public INetworkCtrlObserver.EConnType getConnectionStatus()
    {
        return mCurrConnType;
    }

    @Override
    public IConnectivityController getConnectivityCtrl()
    {
        return mConnCtrl;
    }

    @Override
    public boolean isCellServiceReady()
    {
        // Any state other than eInService counts as not ready.
        return mConnCtrl.getServiceState() == IConnectivityCtrlObserver.EServiceState.eInService;
    }

    @Override
    public NetworkInterfaceInfo getDirectConnNetworkInterface(boolean connectIfDisconnected)
    {
        return findInterface(false, connectIfDisconnected);
    }

    @Override
    public NetworkInterfaceInfo getVpnNetworkInterface(boolean connectIfDisconnected)
    {
        return findInterface(true, connectIfDisconnected);
    }

    /**
     * Walks the system interfaces in their listed order and returns the first one that is not
     * loopback, whose name prefix matches the wanted kind (VPN or not), and that is up unless
     * includeDown is set. The result carries that interface's first non-link-local address. For
     * example, a direct lookup over lo, wlan0 and tun0 skips lo and tun0 and returns wlan0,
     * provided it has an address that is not link-local.
     */
    private static NetworkInterfaceInfo findInterface(boolean vpn, boolean includeDown)
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                String name = ni.getName();
                boolean isVpn = name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec");
                // An interface with only link-local addresses yields nothing, and the search goes
                // on to the next interface.
                if (ni.isLoopback() || isVpn != vpn || (!ni.isUp() && !includeDown))
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    if (!address.isLinkLocalAddress())
                        return new NetworkInterfaceInfo(name, address.getHostAddress(), ni.isUp());
                }
            }
        } catch (SocketException e)
        {
            Log.w(LOG_TAG, "Cannot list network interfaces", e);
        } catch (NullPointerException e)
        {
            // NetworkInterface.getNetworkInterfaces returns null when the system has no
            // interfaces, and Collections.list then throws; that case also ends with null.
            Log.w(LOG_TAG, "No network interfaces", e);
        }
        return null;
    }

    private static INetworkCtrlObserver.EConnType toConnType(IConnectivityEvents.ECellType cellType)
    {
        switch (cellType)
        {
            case e3G:
            case e3_5G:
            case eEvDo0:
            case eEvDoA:
            case eLte:
                return INetworkCtrlObserver.EConnType.CellHighSpeed;
            default:
                // Any other cell value counts as low speed.
                return INetworkCtrlObserver.EConnType.CellLowSpeed;
        }
    }

    @Override
    public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean simultan)
    {
        Log.d(LOG_TAG, "onDataConnected " + conType + " " + cellType + (simultan ? " simultan" : ""));
        // Only WiFi and cell count as a connection; any other connection type is handled as a
        // disconnect.
        if (conType == EDataConType.eWiFi)
            mCurrConnType = INetworkCtrlObserver.EConnType.Wifi;
        else if (conType == EDataConType.eCell)
            mCurrConnType = toConnType(cellType);
        else
        {
            onDataDisconnected_();
            return;
        }
        // Copied into a final local so every observer gets the type from this report, even if the
        // field changes before the notification runs.
        final INetworkCtrlObserver.EConnType connType = mCurrConnType;
        notifyObserver(new INotificationAction<INetworkCtrlObserver>()
        {
            @Override
            public void execute(INetworkCtrlObserver observer)
            {
                observer.onDataConnected(connType);
            }
        });
    }

    @Override
    public void onDataDisconnected_()
    {
        Log.d(LOG_TAG, "onDataDisconnected");
        // Worked out before the field is overwritten: onConnectionLost follows only when a WiFi or
        // cell connection existed, so a disconnect right after start, or a second one in a row,
        // sends only onDataDisconnected.
        final boolean wasConnected = mCurrConnType != INetworkCtrlObserver.EConnType.None
                && mCurrConnType != INetworkCtrlObserver.EConnType.Initial;
        // The display name of the previous type, for example "WiFi" after a WiFi connection.
        final String lost = mCurrConnType.getName();
        mCurrConnType = INetworkCtrlObserver.EConnType.None;
        notifyObserver(new INotificationAction<INetworkCtrlObserver>()
        {
            @Override
            public void execute(INetworkCtrlObserver observer)
            {
                observer.onDataDisconnected();
                if (wasConnected)
                    observer.onConnectionLost(lost);
            }
        });
    }

    @Override
    public void onDataSuspended(boolean suspended)
    {
        // Only logged; suspension leaves the connection type unchanged.
        Log.d(LOG_TAG, "onDataSuspended " + suspended);
    }

    @Override
    public void onCellModeChanged(boolean simultan)
    {
        Log.d(LOG_TAG, "onCellModeChanged " + simultan);
    }

    @Override
    public void onServiceStatusChanged(EServiceState serviceState)
    {
        // Only logged; isCellServiceReady asks the connectivity controller for the state each time
        // instead.
        Log.d(LOG_TAG, "onServiceStatusChanged " + serviceState);
    }
}
