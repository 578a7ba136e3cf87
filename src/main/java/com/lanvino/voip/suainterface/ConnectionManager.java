package com.lanvino.voip.suainterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.util.Log;

/**
 * Receives the connectivity changes while the RegistrationManager lives and logs them; the
 * network controller passes the changes on to the registrations.
 */
class ConnectionManager extends BroadcastReceiver
{
    private static final String LOG_TAG = "ConnectionManager";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.d(LOG_TAG, "connectivity changed: " + (info == null ? "no network" : info.getTypeName() + " " + info.getState())
                + (noConnectivity ? ", no connectivity" : ""));
    }
}
