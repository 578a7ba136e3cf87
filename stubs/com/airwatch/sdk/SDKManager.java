// Stand-in for SDKManager of the AirWatch device-management SDK. The SDK talks to the AirWatch
// agent app, which manages the device; the stand-in has no agent to talk to, so the device counts
// as unmanaged: init fails and single sign-on reports that the broker app is not available.
package com.airwatch.sdk;

import android.app.Activity;
import android.content.Context;

import com.airwatch.sdk.profile.RestrictionPolicy;

public class SDKManager {
    private SDKManager() {
    }

    public static SDKManager init(Context context) throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }

    public static boolean deinit() throws AirWatchSDKException {
        return true;
    }

    public static SsoSessionReturnCode validateSSOAuthentication(Context context, int ssoProfileId) {
        return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
    }

    public static SsoSessionReturnCode validateSSOSession(Activity activity) {
        return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
    }

    public int getAuthenticationType() throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }

    public boolean validatePasscode(String passcode) throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }

    public RestrictionPolicy getRestrictionPolicy() throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }

    public boolean authenticateUser(String user, String password) throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }

    public boolean isCompromised() throws AirWatchSDKException {
        throw new AirWatchSDKException("AirWatch agent not available on this device");
    }
}
