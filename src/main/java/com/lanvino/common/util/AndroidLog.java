/*
 * Writes log lines to Logcat behind one process-wide switch: every level method funnels into
 * println, which returns 0 and writes nothing while logging is disabled, and otherwise appends the
 * throwable's stack trace to the message before handing it to android.util.Log.
 */
package com.lanvino.common.util;

/**
 * Direct Logcat output that can be switched off as a whole (Log.setVerbose).
 */
public class AndroidLog
{
    /**
     * Volatile so that a change made by setEnabled on one thread is seen at once by loggers on
     * other threads.
     */
    private static volatile boolean sEnabled = true;

    public static boolean isLoggingEnabled()
    {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled)
    {
        sEnabled = enabled;
    }

    public static int println(int priority, String tag, String msg, Throwable tr)
    {
        if (!sEnabled)
            return 0;
        // With a throwable, a message "x" becomes "x", a newline, then the trace text, all sent in
        // one println call.
        if (tr != null)
            msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
        return android.util.Log.println(priority, tag, msg);
    }

    public static int d(String tag, String msg)
    {
        return println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        return println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        return println(android.util.Log.INFO, tag, msg, null);
    }

    public static int w(String tag, String msg)
    {
        return println(android.util.Log.WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        return println(android.util.Log.WARN, tag, msg, tr);
    }

    public static int e(String tag, String msg)
    {
        return println(android.util.Log.ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        return println(android.util.Log.ERROR, tag, msg, tr);
    }
}
