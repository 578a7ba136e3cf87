// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the SDK's log. The native log is not part of the project, so it writes to the Android log.
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

public final class GTLog {
    private GTLog() {
    }

    /** level: 12 error, 13 warning, 14 info, 16 debug. */
    public static void log(int level, String tag, String message) {
        Log.println(level <= 12 ? Log.ERROR : level == 13 ? Log.WARN : level == 14 ? Log.INFO : Log.DEBUG, tag, message);
    }

    public static void write(int level, String tag, String message) {
        log(level, tag, message);
    }
}
