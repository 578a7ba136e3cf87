/*
 * Forwards three in-app billing broadcasts (purchase state change, notify, response code) to
 * BriaVoipService, but only when that service is running inside this app's own process. onReceive
 * checks for the service first and then picks a handler by the intent action. Each handler copies
 * the relevant extras into an explicit service intent and starts it with startService. The
 * forwarded intent also carries an EXTRA_INTENT_SOURCE tag naming the handler and this receiver
 * instance. When the service is not running, the broadcast is dropped after its action is logged.
 */
package com.lanvino.voip.uicontroller.inappbilling;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvino.common.controller.inappbilling.InAppBillingConsts;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * Receives asynchronous in app billing messages from the Android Market's vending service on the phone
 * and forwards them to the Bria service if it is running.
 */
public class InAppBillingReceiver extends BroadcastReceiver 
{
	
	private static final String LOG_TAG = "InAppBillingReceiver";
		
	
	
	/**
	 * Scans the running-service list, with no limit on its size, for an entry whose process id
	 * equals this process and whose class name equals aClassName; requiring both means a
	 * same-named service in another process is not counted. Any exception, for example from a null
	 * ActivityManager, is logged and turns into false, so the caller skips forwarding rather than
	 * crashing.
	 */
	private boolean isBriaServiceRunning(Context aContext, String aClassName)
	{
		boolean lReturnValue = false;
		
		try
		{
			int lPid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		    {
		    	// The pid comparison runs first and is cheap, so the string compare only runs for
		    	// services in this process.
		    	if((lPid == service.pid) && aClassName.equals(service.service.getClassName()))
		    	{
		    		lReturnValue = true;
		    		break;
		    	}
		    }
		}
		catch (Exception e) 
		{
			// Make sure that we always return false here or exceptions are handled somehow.
			Log.e(LOG_TAG, "Exception", e);
			lReturnValue = false;
		}
		return lReturnValue;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        String action = intent.getAction();
        Log.d(LOG_TAG, "onReceive() package: " + context.getPackageName() + ", action: " + action);
        
        // Check if the Bria service is currently running.
		// Otherwise it makes no sense to send intents to Bria.
        
        boolean lIsBriaServiceRunning = isBriaServiceRunning(context, BriaVoipService.class.getName());
        
		// With no running service the broadcast is neither queued nor retried, so the message is
		// lost.
		if(lIsBriaServiceRunning)
		{
	        if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
	        {
	            String signedData = intent.getStringExtra("inapp_signed_data");
	            String signature = intent.getStringExtra("inapp_signature");
	            purchaseStateChanged(context, signedData, signature);
	        }
	        else if("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
	        {
	            String notifyId = intent.getStringExtra("notification_id");
	    		Log.d(LOG_TAG, "onReceive() notifyId: " + notifyId);
	            notify(context, notifyId);
	        }
	        else if("com.android.vending.billing.RESPONSE_CODE".equals(action))
	        {
	            // A missing request id arrives at the service as -1.
	            long requestId = intent.getLongExtra("request_id", -1L);
	            // A missing response code is sent on as the ordinal of RESULT_ERROR, so the
	            // service receives that error index rather than an absent value.
	            int responseCodeIndex = intent.getIntExtra("response_code", InAppBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
	            checkResponseCode(context, requestId, responseCodeIndex);
	        }
	        else
	        {
	        	Log.w(LOG_TAG, "onReceive() unexpected action: " + action);
	        }
		}
	}
	
	private void purchaseStateChanged(Context aContext, String signedData, String signature) 
	{
		Log.d(LOG_TAG, "purchaseStateChanged() calling startService, package: " + aContext.getPackageName() + ", class: " + BriaVoipService.class.getName());
		Intent lIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        lIntent.setClass(aContext, BriaVoipService.class);
        lIntent.putExtra("inapp_signed_data", signedData);
        lIntent.putExtra("inapp_signature", signature);
        // The "#1" to "#3" suffixes tell the three handlers apart, and the appended receiver
        // instance tells deliveries apart.
        lIntent.putExtra("EXTRA_INTENT_SOURCE", "InAppBillingReceiver#1 intSrcThis=" + this);
        aContext.startService(lIntent);
	}

	private void notify(Context aContext, String notifyId) 
	{
		Log.d(LOG_TAG, "notify() calling startService, package: " + aContext.getPackageName() + ", class: " + BriaVoipService.class.getName());
		// The IN_APP_NOTIFY broadcast is not passed on as is; it becomes a
		// GET_PURCHASE_INFORMATION request that carries only the notification id.
		Intent lIntent = new Intent("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION");
        lIntent.setClass(aContext, BriaVoipService.class);
        lIntent.putExtra("notification_id", notifyId);
        lIntent.putExtra("EXTRA_INTENT_SOURCE", "InAppBillingReceiver#2 intSrcThis=" + this);
        aContext.startService(lIntent);
	}

	private void checkResponseCode(Context aContext, long aRequestId, int aResponseCodeIndex) 
	{
		Log.d(LOG_TAG, "checkResponseCode() calling startService, package: " + aContext.getPackageName() + ", class: " + BriaVoipService.class.getName());
		Intent lIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        lIntent.setClass(aContext, BriaVoipService.class);
        // The request id and response code are copied unchanged, including the defaults chosen in
        // onReceive.
        lIntent.putExtra("request_id", aRequestId);
        lIntent.putExtra("response_code", aResponseCodeIndex);
        lIntent.putExtra("EXTRA_INTENT_SOURCE", "InAppBillingReceiver#3 intSrcThis=" + this);
        aContext.startService(lIntent);
	}
}
