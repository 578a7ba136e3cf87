package com.lanvino.common.util;

import android.text.TextUtils;

import net.hockeyapp.android.Constants;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Native (breakpad) crash dumps, written to the crash-report folder by NativeCrashHandler.
 */
public class NativeCrashManager
{
    private static final String LOG_TAG = "NativeCrashManager";

    /**
     * Reports the native crash dumps found for the crash-report application id. Dumps stay in
     * place; nothing is sent from this build.
     *
     * @return the number of dumps found
     */
    public static int handleDumpFiles(String appId)
    {
        if (TextUtils.isEmpty(appId) || Constants.FILES_PATH == null)
            return 0;
        File[] dumps = new File(Constants.FILES_PATH).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".dmp");
            }
        });
        if (dumps == null)
            return 0;
        for (File dump : dumps)
        {
            Log.w(LOG_TAG, "Native crash dump " + dump.getName() + " (" + dump.length() + " bytes)");
        }
        return dumps.length;
    }
}
