// Stand-in for CrashManager of the HockeyApp SDK (crash reports). There is no crash-report
// server: it counts the crash reports stored in Constants.FILES_PATH (*.stacktrace); execute()
// sends nothing and leaves them where they are.
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

public class CrashManager {
    private static String sAppId;
    private static CrashManagerListener sListener;

    private CrashManager() {
    }

    public static void initialize(Context context, String appId, CrashManagerListener listener) {
        sAppId = appId;
        sListener = listener;
        Constants.loadFromContext(context);
    }

    public static int hasStackTraces(WeakReference<Context> weakContext) {
        if (Constants.FILES_PATH == null && weakContext != null)
            Constants.loadFromContext(weakContext.get());
        if (Constants.FILES_PATH == null)
            return 0;
        String[] traces = new File(Constants.FILES_PATH).list((dir, name) -> name.endsWith(".stacktrace"));
        return traces == null ? 0 : traces.length;
    }

    /** initialize followed by execute, without a listener. */
    public static void register(Context context, String appId) {
        initialize(context, appId, null);
        execute(context, null);
    }

    public static void execute(Context context, CrashManagerListener listener) {
        sListener = listener;
    }
}
