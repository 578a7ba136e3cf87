/*
 * Presenters take an observer, fire typed events with or without data, keep state under string or
 * int keys, and receive hooks for app shutdown, destruction, activity results and permission
 * results.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

/**
 * What every presenter offers to its observer and to {@link PresenterManager}.
 */
public interface IPresenterActions {
    void subscribe(IPresenterObserver observer);

    void unsubscribe();

    /** event types this presenter fires */
    IPresenterEventTypeEnum[] getAvailableEvents();

    void firePresenterEvent(IPresenterEventTypeEnum type);

    void firePresenterEvent(IPresenterEventTypeEnum type, Object data);

    /**
     * String and int keys are separate overloads, like UiStorage's save, restore and clear.
     */
    void persist(String key, Object info);

    void persist(int key, Object info);

    Object restore(int key);

    Object restore(String key);

    void clear(int key);

    void clear(String key);

    void onAppShuttingDown();

    void onDestroy();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
