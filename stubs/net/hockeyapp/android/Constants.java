// Stand-in for Constants of the HockeyApp SDK: where crash reports of the app are stored.
package net.hockeyapp.android;

import android.content.Context;

public class Constants {
    /** The app's files folder, set by loadFromContext. */
    public static String FILES_PATH = null;

    public static void loadFromContext(Context context) {
        if (context != null && context.getFilesDir() != null)
            FILES_PATH = context.getFilesDir().getAbsolutePath();
    }
}
