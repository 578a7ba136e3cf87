package com.lanvino.common.suainterface;

import android.os.PowerManager;

import com.lanvino.common.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * A partial wake lock shared by several holders: the CPU stays awake while at least one holder
 * has acquired it and not yet released it.
 */
public class BriaWakeLock
{
    private static final String LOG_TAG = "BriaWakeLock";

    private final PowerManager.WakeLock mWakeLock;
    private final Set<Object> mHolders = new HashSet<Object>();

    public BriaWakeLock(PowerManager powerManager)
    {
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bria:" + LOG_TAG);
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Acquiring again for a holder that already holds the lock changes nothing.
     */
    public synchronized void acquire(Object holder)
    {
        if (mHolders.add(holder) && mHolders.size() == 1)
            mWakeLock.acquire();
    }

    public synchronized void release(Object holder)
    {
        if (mHolders.remove(holder) && mHolders.isEmpty() && mWakeLock.isHeld())
            mWakeLock.release();
    }

    /**
     * Drops every holder and lets the CPU sleep.
     */
    public synchronized void reset()
    {
        if (!mHolders.isEmpty())
            Log.d(LOG_TAG, "reset with " + mHolders.size() + " holder(s)");
        mHolders.clear();
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }
}
