package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

/**
 * Screen on and off: the accounts leave or enter battery saving, and the service is told the
 * device's interactive state (for video).
 */
class ScreenOnOffReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "ScreenOnOffReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        if (!screenOn && !Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            return;
        Log.d(LOG_TAG, screenOn ? "Screen on" : "Screen off");
        if (Controllers.isDestroyed())
            return;
        if (screenOn)
            Controllers.get().accounts.exitBatterySaver();
        else
            Controllers.get().accounts.enterBatterySaver(false);

        Intent state = new Intent(context, BriaVoipService.class);
        state.setAction("device_interactive_state_change");
        state.putExtra("device_interactive_state", screenOn);
        context.startService(state);
    }
}
