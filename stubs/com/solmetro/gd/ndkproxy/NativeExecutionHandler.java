// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// serialises calls into the SDK's native layer.
package com.solmetro.gd.ndkproxy;

public final class NativeExecutionHandler {
    public static final Object nativeLock = new Object();

    private NativeExecutionHandler() {
    }
}
