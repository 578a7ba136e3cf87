/*
 * Wraps the library ServerManagedPolicy, passing every call through, but supplies validity, grace
 * and retry limits when the server sends none. In that case processServerResponse writes them into
 * rawData.extra before the inner policy parses it.
 */
package com.lanvino.voip.controller.license.aml;

import android.content.Context;
import android.util.Log;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.ServerManagedPolicy;

public class ServerManagedPolicyWrapper implements Policy {
	private static final String TAG = "ServerManagedPolicyWrapper";

	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	private static final long DEFAULT_GRACE_PERIOD_DAYS = 5;
	private static final long DEFAULT_LICENSE_VALIDITY_DAYS = 5 * 4;
	private static final int MAX_RETRIES = 20;
	
	private ServerManagedPolicy policy =  null;
	
	public ServerManagedPolicyWrapper(Context context, Obfuscator obfuscator){
		policy = new ServerManagedPolicy(context, obfuscator);	
	}

	@Override
	public boolean allowAccess() {
		Log.d(TAG, "allowAccess = " + policy.allowAccess());
		return policy.allowAccess();
	}

	@Override
	public void processServerResponse(LicenseResponse response, ResponseData rawData) {
		// A null rawData gets no defaults and is handed on unchanged.
		if (rawData != null) {
			if (rawData.extra == null || rawData.extra.equals("")) {
				// With now = T ms, VT = T + 1,728,000,000 (20 days), GT = T + 2,160,000,000 (5
				// more days) and GR = 20.
				long validUntil = System.currentTimeMillis() + (DAY_IN_MILLIS * DEFAULT_LICENSE_VALIDITY_DAYS);
				long graceUntil = validUntil + (DAY_IN_MILLIS * DEFAULT_GRACE_PERIOD_DAYS);
				String retryCount = String.valueOf(MAX_RETRIES);

				String validUntilString = String.valueOf(validUntil);
				String graceUntilString = String.valueOf(graceUntil);
				String retryCountString = retryCount;

				rawData.extra = "VT=" + validUntilString + "&GT=" + graceUntilString
						+ "&GR=" + retryCountString;
			}
		}

		policy.processServerResponse(response, rawData);
	}

}
