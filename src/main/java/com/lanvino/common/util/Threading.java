package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Posting to the main (UI) thread. Works before Initialize too, through the main Looper.
 */
public class Threading
{
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Binds the handler to the main Looper of the given context's application.
     */
    public static void Initialize(Context context)
    {
        sMainHandler = new Handler(context.getMainLooper());
    }

    public static boolean isOnMainThread()
    {
        return Looper.myLooper() == sMainHandler.getLooper();
    }

    public static void executeOnMainThread(Runnable task)
    {
        sMainHandler.post(task);
    }

    /**
     * Runs ahead of the tasks already queued.
     */
    public static void executeOnMainThreadFront(Runnable task)
    {
        sMainHandler.postAtFrontOfQueue(task);
    }

    public static void executeOnMainThreadDelayed(Runnable task, long delayMs)
    {
        sMainHandler.postDelayed(task, delayMs);
    }

    /**
     * Drops earlier pending posts of the same task, so only this one runs.
     */
    public static void executeOnMainThreadDelayedWithRemoveCallbacks(Runnable task, long delayMs)
    {
        sMainHandler.removeCallbacks(task);
        sMainHandler.postDelayed(task, delayMs);
    }

    public static void removeCallbacks(Runnable task)
    {
        sMainHandler.removeCallbacks(task);
    }
}
