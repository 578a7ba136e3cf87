/*
 * Turns the system's connectivity broadcasts and the telephony service-state callbacks into
 * observer notifications. start() registers a receiver and a PhoneStateListener and then takes a
 * first reading. close() unregisters both, and the mStarted flag makes a repeated call to either
 * method do nothing. Each broadcast runs update(), which reads the active network and stores the
 * connection type, cell technology and suspension under this object's lock, then notifies
 * observers only of what differs from the stored values. Service-state callbacks go through
 * setServiceState() in the same way, and the getters return the last stored values under the same
 * lock.
 */
package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Watches the system's connectivity broadcasts and the cellular service state and reports their
 * changes. start() begins watching, close() ends it.
 */
public class ConnectivityController implements IConnectivityController
{
    private static final String LOG_TAG = "ConnectivityController";

    private final Context mContext;
    private final SyncObservableDelegate<IConnectivityCtrlObserver> mObservers =
            new SyncObservableDelegate<IConnectivityCtrlObserver>();

    /**
     * Null until a connected or suspended network is seen, and null again after it goes away; the
     * interface reports null as no data connection.
     */
    private IConnectivityCtrlObserver.EDataConType mConType;
    private IConnectivityEvents.ECellType mCellType = IConnectivityEvents.ECellType.eNone;
    /**
     * True while the active network reports SUSPENDED. Such a network still counts as connected
     * for the type and cell fields.
     */
    private boolean mSuspended;
    /**
     * Starts at eOutOfService, so a first callback that also maps to eOutOfService sends no
     * notification.
     */
    private IConnectivityCtrlObserver.EServiceState mServiceState = IConnectivityCtrlObserver.EServiceState.eOutOfService;
    private boolean mStarted;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            update();
        }
    };

    /**
     * Null before start(), after close(), and when creating or registering the listener failed;
     * close() unregisters only a non-null listener.
     */
    private PhoneStateListener mPhoneStateListener;

    public ConnectivityController(Context context)
    {
        // The application context is kept when there is one, so the receiver and the
        // system-service lookups are tied to the application rather than to the context the caller
        // passed. A null application context falls back to the argument.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start()
    {
        // Prevents registering the same receiver twice. close() resets the flag, so calling
        // start() after close() registers again.
        if (mStarted)
            return;
        mStarted = true;
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A RuntimeException from building the listener or from listen(), including one caused by
        // a null TelephonyManager, is caught here. Only the connectivity broadcasts then keep
        // working, and start() still succeeds.
        try
        {
            mPhoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onServiceStateChanged(ServiceState serviceState)
                {
                    setServiceState(serviceState.getState());
                }
            };
            getTelephony().listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (RuntimeException e)
        {
            Log.w(LOG_TAG, "Cell service state not available", e);
            mPhoneStateListener = null;
        }
        // Takes the current reading at once instead of waiting for the next broadcast, so
        // observers and getters reflect the network as of start().
        update();
    }

    public void close()
    {
        if (!mStarted)
            return;
        mStarted = false;
        mContext.unregisterReceiver(mReceiver);
        if (mPhoneStateListener != null)
            getTelephony().listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mPhoneStateListener = null;
    }

    @Override
    public IObservable<IConnectivityCtrlObserver> getObservable()
    {
        return mObservers;
    }

    @Override
    public synchronized IConnectivityCtrlObserver.EDataConType getConnectionType()
    {
        return mConType;
    }

    @Override
    public synchronized IConnectivityEvents.ECellType getCellModeType()
    {
        return mCellType;
    }

    @Override
    public synchronized IConnectivityCtrlObserver.EServiceState getServiceState()
    {
        return mServiceState;
    }

    private TelephonyManager getTelephony()
    {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reads the active network and reports what changed since the last reading.
     */
    private void update()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        final IConnectivityCtrlObserver.EDataConType conType;
        final IConnectivityEvents.ECellType cellType;
        final boolean suspended = info != null && info.getState() == NetworkInfo.State.SUSPENDED;
        // Connected and suspended networks are classified; any other state, or no active network,
        // means no data. For example, a mobile network in state SUSPENDED yields eCell, the cell
        // type of its subtype, and suspended true.
        if (info == null || !(info.isConnected() || suspended))
        {
            conType = null;
            cellType = IConnectivityEvents.ECellType.eNone;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            conType = IConnectivityCtrlObserver.EDataConType.eWiFi;
            cellType = IConnectivityEvents.ECellType.eNone;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            conType = IConnectivityCtrlObserver.EDataConType.eCell;
            cellType = toCellType(info.getSubtype());
        } else
        {
            conType = IConnectivityCtrlObserver.EDataConType.eOther;
            cellType = IConnectivityEvents.ECellType.eNone;
        }

        boolean conChanged, cellChanged, suspendChanged;
        // Comparing and storing happen in one locked block, so each change is seen as a change by
        // only one call. Notifications are sent after the lock is released.
        synchronized (this)
        {
            conChanged = conType != mConType;
            cellChanged = cellType != mCellType;
            suspendChanged = suspended != mSuspended;
            mConType = conType;
            mCellType = cellType;
            mSuspended = suspended;
        }
        Log.d(LOG_TAG, "connection " + conType + ", cell " + cellType + (suspended ? ", suspended" : ""));

        // Computed from the new cell type. Wi-Fi and other networks have cell type eNone, which
        // gives true.
        final boolean simultan = isSimultaneousVoiceAndData(cellType);
        // A change of cell type alone re-announces the connection only while a connection exists.
        // Example: Edge to LTE on the cell network gives onDataConnected(eCell, eLte, true) here
        // and onCellModeChanged(true) below. Moving from LTE to Wi-Fi gives only
        // onDataConnected(eWiFi, eNone, true). On a first update with no network, mConType is
        // already null, so no onDataDisconnected_ is sent.
        if (conChanged || (cellChanged && conType != null))
        {
            if (conType == null)
            {
                mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>()
                {
                    @Override
                    public void execute(IConnectivityCtrlObserver observer)
                    {
                        observer.onDataDisconnected_();
                    }
                });
            } else
            {
                mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>()
                {
                    @Override
                    public void execute(IConnectivityCtrlObserver observer)
                    {
                        observer.onDataConnected(conType, cellType, simultan);
                    }
                });
            }
        }
        // Reached only when the new type is cell, including the first switch from Wi-Fi onto the
        // cell network (eNone to a cell type). Losing the cell network leaves conType null and
        // skips this branch.
        if (cellChanged && conType == IConnectivityCtrlObserver.EDataConType.eCell)
        {
            mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>()
            {
                @Override
                public void execute(IConnectivityCtrlObserver observer)
                {
                    observer.onCellModeChanged(simultan);
                }
            });
        }
        // Reported independently of the type. For example, a cell connection going from CONNECTED
        // to SUSPENDED with the same subtype sends only onDataSuspended(true).
        if (suspendChanged)
        {
            mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>()
            {
                @Override
                public void execute(IConnectivityCtrlObserver observer)
                {
                    observer.onDataSuspended(suspended);
                }
            });
        }
    }

    private void setServiceState(int state)
    {
        final IConnectivityCtrlObserver.EServiceState serviceState;
        // Any state not listed, including STATE_OUT_OF_SERVICE, maps to eOutOfService.
        switch (state)
        {
            case ServiceState.STATE_IN_SERVICE:
                serviceState = IConnectivityCtrlObserver.EServiceState.eInService;
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                serviceState = IConnectivityCtrlObserver.EServiceState.eEmergencyOnly;
                break;
            case ServiceState.STATE_POWER_OFF:
                serviceState = IConnectivityCtrlObserver.EServiceState.ePowerOff;
                break;
            default:
                serviceState = IConnectivityCtrlObserver.EServiceState.eOutOfService;
                break;
        }
        synchronized (this)
        {
            // A repeated callback that maps to the stored state is dropped, so observers hear each
            // change once.
            if (serviceState == mServiceState)
                return;
            mServiceState = serviceState;
        }
        mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>()
        {
            @Override
            public void execute(IConnectivityCtrlObserver observer)
            {
                observer.onServiceStatusChanged(serviceState);
            }
        });
    }

    /**
     * Maps the NetworkInfo subtype to a cell technology. Any subtype not listed, for example
     * NETWORK_TYPE_1xRTT, gives eUnknown.
     */
    private static IConnectivityEvents.ECellType toCellType(int networkType)
    {
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return IConnectivityEvents.ECellType.eGprs;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return IConnectivityEvents.ECellType.eEdge;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return IConnectivityEvents.ECellType.e3G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return IConnectivityEvents.ECellType.e3_5G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return IConnectivityEvents.ECellType.eEvDo0;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return IConnectivityEvents.ECellType.eEvDoA;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return IConnectivityEvents.ECellType.eLte;
            default:
                return IConnectivityEvents.ECellType.eUnknown;
        }
    }

    /**
     * CDMA data (EV-DO) cannot run during a circuit-switched call; the other technologies can.
     */
    private static boolean isSimultaneousVoiceAndData(IConnectivityEvents.ECellType cellType)
    {
        // Only the two EV-DO values give false; eNone and eUnknown both give true.
        return cellType != IConnectivityEvents.ECellType.eEvDo0 && cellType != IConnectivityEvents.ECellType.eEvDoA;
    }
}
