package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account details as the older More tabs open them, after setting the accounts UI controller's
 * account action. The account settings are edited in MainActivity (AccountDetailsFragment), so
 * this opens MainActivity on its accounts and closes.
 */
public class AccountDetailsAct extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).setAction("INTENT_ACTION_SHOW_ACCOUNTS"));
        finish();
    }
}
