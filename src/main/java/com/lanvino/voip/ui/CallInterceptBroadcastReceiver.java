/*
 * Handles outgoing-call broadcasts and decides whether a dialled number goes to the VoIP service,
 * to a prompt, or on to the phone dialer unchanged. Clearing the ordered-broadcast result with
 * setResultData(null) cancels the native call. It works with CallSelectActivity through the static
 * mIgnoreNumber. When the user declines interception, that activity stores the number and dials it
 * again, and this receiver lets that one call pass. An instance made with the no-argument
 * constructor has no controller, so every call passes through untouched.
 */
package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class CallInterceptBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CallIntercept";
    /**
     * Shared one-shot pass written by CallSelectActivity and reset to empty once it has matched.
     */
    public static String mIgnoreNumber = "";
    
    private IUIController mUic = null;
	private ISettingsUiCtrlActions mSettingsUICtrl;

    public CallInterceptBroadcastReceiver() {
    }
    
    public CallInterceptBroadcastReceiver(IUIController uictrl) {
		if (uictrl != null) {
		    mUic = uictrl;
		    mSettingsUICtrl = mUic.getSettingsUICBase().getUICtrlEvents();
		} else {
		    Log.e(LOG_TAG, "Invalid reference to UIController! (uictrl = null)");
		}
	}
    
    /**
     * It receives outgoing calls.
     * It decides if the call is intercepted silently, or app
     * should prompt for user permission.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
	Log.d(LOG_TAG, "onReceive() action = " + intent.getAction());
	// The result data holds the number as left by earlier receivers; null means the call was
	// already cancelled, and nothing is done.
	String dialledNum = getResultData();

	if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")
		&& dialledNum != null) {
	    // The number the user chose not to intercept (CallSelectActivity) passes once.
	    if (dialledNum.equals(mIgnoreNumber)) {
		// Cleared so a later dial of the same number is handled normally again.
		mIgnoreNumber = "";
		return;
	    }
	    // Emergency numbers are never intercepted
	    if (mSettingsUICtrl != null) {
        	// An exact string match against the configured list lets the call through without
        	// interception.
        	List<String> emNumbers = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
		
		if (emNumbers != null && emNumbers.contains(dialledNum)) {
		    return;
		}
	    }
	    Log.d(LOG_TAG, "ACTION_NEW_OUTGOING_CALL data = " + dialledNum);
	    if (mUic == null) {
		Log.e(LOG_TAG, "Missing reference to UIController! (mUic = null)");
	    } else {
		Account primAcct = mUic.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		// With no primary account, or a disabled one, the result data is left alone and the native
		// call goes ahead.
		if (primAcct != null && primAcct.isEnabled()) { // check if the primary account is enabled
		    String intercept = mUic.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.CallIntercept);
		    boolean forced = mUic.getContactsUICBase().getUICtrlEvents().getForceIntercept();
		    
		    Log.d(LOG_TAG, "Forced intercept flag is: " + (forced ? "TRUE" : "FALSE"));
		    // The forced flag overrides the setting; any setting value other than Always or Ask
		    // falls through and leaves the call native.
		    if (forced || intercept.equals(EInterceptType.Always.name())) {
			// No prompt needed, intercept the call and call the right number
			Log.i(LOG_TAG, "Intercepting and starting service");
			Intent srvIntent = new Intent(context, BriaVoipService.class);
			srvIntent.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
			srvIntent.putExtra("number", dialledNum);
			srvIntent.putExtra("EXTRA_INTENT_SOURCE", "CallIntercept#1 intSrcThis="
				+ (CallInterceptBroadcastReceiver.this));
			context.startService(srvIntent);
			// Cancels the native dial, so only the service places the call.
			setResultData(null);
		    } else if (intercept.equals(EInterceptType.Ask.name())) {
			// Prompt user for intercepting the call
			Log.i(LOG_TAG, "Ask to intercept");
			Intent askIntent = new Intent(context,
				CallSelectActivity.class);
			askIntent.setAction("com.lanvino.voip.action.CALL_ASK");
			askIntent.putExtra("number", dialledNum);
			// Starting an activity from a receiver context needs a new task.
			askIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // need to define explicitly
			askIntent.putExtra("EXTRA_INTENT_SOURCE", "CallIntercept#2 intSrcThis="
				+ (CallInterceptBroadcastReceiver.this));
			context.startActivity(askIntent);
			setResultData(null);
		    }
		} else {
		    Log.e(LOG_TAG, "Primary account is not enabled");
		}
	    }
	}
    }

    
}
