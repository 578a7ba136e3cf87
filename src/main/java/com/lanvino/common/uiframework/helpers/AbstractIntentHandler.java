package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;

/**
 * Routes the intents of an activity to the screens of its coordinator. An intent that arrives
 * before the activity is resumed is queued in the {@link UiManager}, which hands it back on resume.
 */
public abstract class AbstractIntentHandler {
    private static final String TAG = AbstractIntentHandler.class.getSimpleName();

    protected final Activity mActivity;
    protected final UiManager mUiManager;
    protected final ICoordinator mCoordinator;

    public AbstractIntentHandler(Activity activity, UiManager uiManager, ICoordinator coordinator) {
        mActivity = activity;
        mUiManager = uiManager;
        mCoordinator = coordinator;
    }

    /**
     * @return true when the intent was acted on now
     */
    public boolean handle(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (mUiManager.getActivityState() != UiManager.EActivityState.RESUMED) {
            Log.d(TAG, "Activity not resumed, queueing " + intent);
            mUiManager.queuePendingIntent(intent);
            return false;
        }
        return onHandle(intent);
    }

    /** Acts on the intent; the activity is resumed. */
    protected abstract boolean onHandle(Intent intent);
}
