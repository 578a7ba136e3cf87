package com.lanvino.common;

import android.app.Activity;
import android.app.Application;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import java.lang.ref.WeakReference;

/**
 * The application: prepares the static utilities before the first activity or the service runs,
 * follows the activities' visibility (ApplicationState) and knows the activity in front.
 */
public class BriaApplication extends Application
{
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<Activity>(null);

    @Override
    public void onCreate()
    {
        super.onCreate();
        UtilsController.init(this, false);
        LocalString.setContext(this);
        Threading.Initialize(this);
        registerActivityLifecycleCallbacks(ApplicationState.get());
    }

    /**
     * The activity in front, set by the activities when they resume and cleared when they leave.
     */
    public static Activity getCurrentActivity()
    {
        return sCurrentActivity.get();
    }

    public static void setCurrentActivity(Activity activity)
    {
        sCurrentActivity = new WeakReference<Activity>(activity);
    }
}
