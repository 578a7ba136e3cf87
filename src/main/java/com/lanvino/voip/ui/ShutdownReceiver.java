package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * Turns the system shutdown broadcast into a service start with a private action, so the service
 * handles shutdown itself.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging is skipped until Utils is initialized.
        if (Utils.isInitialized()) {
            Log.d(LOG_TAG, "onReceive: " + intent.getAction());
        }
        
        if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            Intent srvIntent = new Intent(context, BriaVoipService.class);
            srvIntent.setAction("com.lanvino.voip.action.SYSTEM_SHUTDOWN");
            context.startService(srvIntent);           
        }
    }
}
