// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// one-time start of the SDK. The SDK's native library is not part of the project, so the
// stand-in loads nothing; it records that the start ran.
package com.solmetro.gd.utils;

public final class GDInit {
    private static boolean sInitialized;

    private GDInit() {
    }

    public static synchronized void initialize() {
        sInitialized = true;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }
}
