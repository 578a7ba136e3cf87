package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * Forwards the power-off broadcasts (the system's shutdown, HTC's quick-boot power-off) to the
 * service under the same action, on which it hangs up and unregisters the accounts.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging is skipped until Utils is initialized.
        if (Utils.isInitialized()) {
            Log.d(LOG_TAG, "onReceive: " + intent.getAction());
        }
        
        if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)
                || intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWEROFF")) {
            Intent srvIntent = new Intent(context, BriaVoipService.class);
            srvIntent.setAction(intent.getAction());
            context.startService(srvIntent);           
        }
    }
}
