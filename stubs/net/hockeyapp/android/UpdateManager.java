// Stand-in for UpdateManager of the HockeyApp SDK (in-app updates). There is no update server:
// it keeps the registered activity and app id and never offers an update.
package net.hockeyapp.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class UpdateManager {
    private static WeakReference<Activity> sActivity;
    private static String sAppId;

    public static void register(Activity activity, String appId) {
        sActivity = new WeakReference<>(activity);
        sAppId = appId;
    }

    public static void unregister() {
        sActivity = null;
    }
}
