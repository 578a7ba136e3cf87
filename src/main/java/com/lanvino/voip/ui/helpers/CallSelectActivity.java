/*
 * Shows a dialog that cannot be dismissed for a number handed over with the CALL_ASK action,
 * offering Yes, No and Cancel. Yes passes the number to the VoIP service. No stores it in the
 * receiver's mIgnoreNumber and dials it again through the system, so the receiver lets it through.
 * Cancel only closes the activity.
 */
package com.lanvino.voip.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;

/** Displays a modal popup to allow user to complete the call or to cancel it */
public class CallSelectActivity extends Activity implements DialogInterface.OnClickListener {
    /**
     * These match the order of the items array, Yes at 0 and No at 1; the neutral Cancel button
     * reports BUTTON_NEUTRAL (-3), matching neither, so it only finishes.
     */
    private static final int ITEM_CALL = 0;
    private static final int ITEM_QUIT = 1;

    private String mNumber;

    private static final String LOG_TAG = "CallSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	Log.d(LOG_TAG, "onCreate()");
	super.onCreate(savedInstanceState);
	
	LocalString.setContext(getApplicationContext());
	Intent intent = getIntent();
	if (intent.getAction().equals("com.lanvino.voip.action.CALL_ASK")) {
	    mNumber = intent.getExtras().getString("number");
	    // Without a number there is nothing to ask about, so the activity closes at once.
	    if (mNumber == null) {
		finish(); // nothing to process
	    } else {
		CharSequence[] items = { getText(R.string.tYes), getText(R.string.tNo) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(LocalString.getExtStr(R.string.tCompleteCall)).setIcon(R.drawable.icon).setItems(items, this)
			.setCancelable(false).setNeutralButton(R.string.tCancel, this);

		AlertDialog alert = builder.create();
		alert.show();
	    }
	}
    }

    /**
     * DialogInterface.OnClickListener callback
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
	Intent intent;
	if (which == ITEM_CALL) {
	    intent = new Intent(this, BriaVoipService.class);
	    intent.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
	    intent.putExtra("number", mNumber);
	    intent.putExtra("EXTRA_INTENT_SOURCE","CallSelectActivity intSrcThis=" + (CallSelectActivity.this));	    
	    startService(intent);
	}
	else if (which == ITEM_QUIT) {
	    // Set before the dial starts so the receiver finds it when the new broadcast arrives.
	    CallInterceptBroadcastReceiver.mIgnoreNumber = mNumber;
	    intent = new Intent(Intent.ACTION_CALL);
	    intent.setData(Uri.fromParts("tel", mNumber, null));
	    startActivity(intent);
	}
	// Runs for every button, so the activity closes after any choice.
	finish();
    }

}
