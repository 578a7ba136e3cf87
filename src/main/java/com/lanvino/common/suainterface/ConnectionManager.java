/*
 * Wraps a ConnectivityController that is created on start and closed on stop, observing it in
 * between, and turns its data-connection callbacks into listener calls. A cell connection is
 * graded into high or low speed by its cell type. Disconnection is forwarded as is, while
 * suspension, cell mode and service status changes are ignored. The listener list is
 * copy-on-write, so listeners can be added or removed while a callback iterates over it.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one IConnectionManager: follows the device connectivity through a ConnectivityController
 * while started and reports each change to the listeners as a connection type.
 */
public class ConnectionManager implements IConnectionManager, IConnectivityCtrlObserver
{
	private static final String LOG_TAG = "ConnectionManager";
	/**
	 * Created on the first getInstance call, under the class lock.
	 */
	private static ConnectionManager mInstance;

	private final CopyOnWriteArrayList<IConnectionManagerListener> mListeners = new CopyOnWriteArrayList<IConnectionManagerListener>();
	private ConnectivityController mConnectivity;

	public static synchronized ConnectionManager getInstance()
	{
		if (mInstance == null)
			mInstance = new ConnectionManager();
		return mInstance;
	}

	/**
	 * Starting again while started changes nothing.
	 */
	@Override
	public synchronized void start()
	{
		if (mConnectivity != null)
			return;
		Log.d(LOG_TAG, "start");
		mConnectivity = new ConnectivityController(Utils.getContext());
		mConnectivity.getObservable().attachObserver(this);
		// The observer is attached before start, so reports sent during start already reach this
		// manager.
		mConnectivity.start();
	}

	@Override
	public synchronized void stop()
	{
		if (mConnectivity == null)
			return;
		Log.d(LOG_TAG, "stop");
		mConnectivity.getObservable().detachObserver(this);
		mConnectivity.close();
		mConnectivity = null;
	}

	@Override
	public void addListener(IConnectionManagerListener listener)
	{
		// addIfAbsent keeps a listener from being registered, and so called, twice.
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(IConnectionManagerListener listener)
	{
		mListeners.remove(listener);
	}

	@Override
	public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean simultan)
	{
		INetworkCtrlObserver.EConnType connType;
		// Any connection type other than cell is reported as Wifi.
		if (conType == EDataConType.eCell)
		{
			// Example: eLte gives CellHighSpeed, and any cell type not listed here gives
			// CellLowSpeed.
			switch (cellType)
			{
				case e3G:
				case e3_5G:
				case eEvDo0:
				case eEvDoA:
				case eLte:
					connType = INetworkCtrlObserver.EConnType.CellHighSpeed;
					break;
				default:
					connType = INetworkCtrlObserver.EConnType.CellLowSpeed;
					break;
			}
		}
		else
			connType = INetworkCtrlObserver.EConnType.Wifi;
		for (IConnectionManagerListener listener : mListeners)
			listener.dataConnected(connType);
	}

	@Override
	public void onDataDisconnected_()
	{
		for (IConnectionManagerListener listener : mListeners)
			listener.dataDisconnected();
	}

	@Override
	public void onDataSuspended(boolean suspended)
	{
	}

	@Override
	public void onCellModeChanged(boolean simultan)
	{
	}

	@Override
	public void onServiceStatusChanged(EServiceState serviceState)
	{
	}
}
