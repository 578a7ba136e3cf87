// Stand-in for ServerManagedPolicy of the store licence-check library: access is allowed only
// after the licence server answered LICENSED, which the stand-in server never does.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private LicenseResponse mLastResponse = LicenseResponse.RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public synchronized void processServerResponse(LicenseResponse response, ResponseData rawData) {
        mLastResponse = response;
    }

    @Override
    public synchronized boolean allowAccess() {
        return mLastResponse == LicenseResponse.LICENSED;
    }
}
