/*
 * Counts the application's started activities from the activity life-cycle callbacks, so
 * isBackground() can tell whether any of them is visible. Only the start and stop callbacks change
 * the count, and the remaining callbacks do nothing.
 */
package com.lanvino.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Whether any activity of the application is visible. BriaApplication registers it for the
 * activity life-cycle callbacks.
 */
public class ApplicationState implements Application.ActivityLifecycleCallbacks
{
    private static final ApplicationState sInstance = new ApplicationState();

    /**
     * Started minus stopped activities. It is read and written only under this object's lock.
     */
    private int mStartedActivities;

    public static ApplicationState get()
    {
        return sInstance;
    }

    /**
     * True while no activity of the application is started.
     */
    public synchronized boolean isBackground()
    {
        return mStartedActivities == 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity)
    {
        mStartedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity)
    {
        // A stop with no counted start leaves the count at 0 instead of -1, which would make
        // isBackground() return false while nothing is started.
        if (mStartedActivities > 0)
            mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
