package com.lanvino.common.util.internal;

import android.content.Context;

import com.lanvino.common.util.Log;

/**
 * Makes sure what was logged so far is on disk, e.g. before the application exits.
 */
public class Tracer
{
    public static void flush(Context context)
    {
        Log.flushFile();
        Log.flushSimplifiedFile();
    }
}
