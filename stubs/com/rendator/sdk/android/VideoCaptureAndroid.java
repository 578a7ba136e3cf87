// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: process-wide camera
// capture flags (screen interactive, app in the foreground), kept for the capture layer.
package com.rendator.sdk.android;

public class VideoCaptureAndroid {
    private static volatile boolean sDeviceInteractive = true, sAppFg;

    private VideoCaptureAndroid() {
    }

    public static void setDeviceInteractive(boolean interactive) {
        sDeviceInteractive = interactive;
    }

    public static void setAppFg(boolean foreground) {
        sAppFg = foreground;
    }
}
