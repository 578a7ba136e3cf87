package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.Phone;

/**
 * Holds the one SDK phone object of the process; the SDK APIs are all reached through it.
 */
public final class PhoneHolder {
	private static final String LOG_TAG = "PhoneHolder";
	private static Phone sPhone;

	private PhoneHolder() {
	}

	/**
	 * Creates the phone on first use, with the application context.
	 */
	public static synchronized Phone get() {
		if (sPhone == null) {
			Log.i(LOG_TAG, "creating SDK phone");
			sPhone = new Phone(Utils.getContext());
		}
		return sPhone;
	}
}
