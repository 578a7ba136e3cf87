package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * Measures the time since construction and logs it under a label.
 */
public class Stopwatch
{
    private final long mStart = SystemClock.elapsedRealtime();

    /**
     * Logs "label took N ms" and returns N.
     */
    public long stop(String label)
    {
        long elapsed = SystemClock.elapsedRealtime() - mStart;
        Log.d("Stopwatch", label + " took " + elapsed + " ms");
        return elapsed;
    }
}
