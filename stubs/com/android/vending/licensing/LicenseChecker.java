// Stand-in for LicenseChecker of the store licence-check library. Its licence server always
// refuses: each check hands NOT_LICENSED to the policy and then reports the policy's verdict.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy mPolicy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        mPolicy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, new ResponseData());
        if (mPolicy.allowAccess())
            callback.allow();
        else
            callback.dontAllow();
    }
}
