// Stand-in for AirWatchSDKException of the AirWatch device-management SDK.
package com.airwatch.sdk;

public class AirWatchSDKException extends Exception {
    public AirWatchSDKException(String message) {
        super(message);
    }
}
