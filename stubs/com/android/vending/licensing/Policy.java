// Stand-in for Policy of the store licence-check library: decides from the licence server's
// answers whether the app may run.
package com.android.vending.licensing;

public interface Policy {
    enum LicenseResponse {
        LICENSED, NOT_LICENSED, RETRY
    }

    void processServerResponse(LicenseResponse response, ResponseData rawData);

    boolean allowAccess();
}
