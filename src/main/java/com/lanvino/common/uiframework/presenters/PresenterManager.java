package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * PresenterManager is highly made to cover case: business logic implementation should be in app library,
 * but appManager (client's app) can use some of the results obtained in library in different way.
 * i.e. appManager (client's app) uses {@link #onActivityResult(Activity, int, int, Intent)} to handle
 * what is needed in app library.
 * appManager (client's app) use {@link #getPresenter(IPresenterObserver)} to get its {@link AbstractPresenter}
 * implementation to perform specified logic on it later.
 */
public class PresenterManager {

    private static final String TAG = PresenterManager.class.getSimpleName();
    /**
     * Created on first get(); destroy() resets it, so the next get() builds a fresh, empty
     * manager.
     */
    private static PresenterManager mInstance;

    private Map<String, AbstractPresenter> mPresenterCache;

    private static final Object mInitializerLock = new Object();

    private PresenterManager() {
        Log.d(TAG, "Constructing " + TAG);
        mPresenterCache = new HashMap<String, AbstractPresenter>();
        Log.d(TAG, "Constructed " + TAG);
    }

    /**
     * Call this method when shutting down application to shut down instance
     * of {@link PresenterManager} properly.
     */
    public static void destroy() {
        Log.d(TAG, "Destroying " + TAG);

        if (mInstance != null && mInstance.mPresenterCache != null) {
            // Each cached presenter gets onDestroy, then onAppShuttingDown.
            for (Map.Entry<String, AbstractPresenter> entry : mInstance.mPresenterCache.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().onDestroy();
                    entry.getValue().onAppShuttingDown();
                }
            }
            mInstance.mPresenterCache.clear();
            // Anyone still holding the old instance must call get() again to obtain a usable
            // manager.
            mInstance.mPresenterCache = null;
        }
        mInstance = null;
    }

    public static PresenterManager get() {
        if (mInstance == null) {
            synchronized (mInitializerLock) {
                if (mInstance == null) {
                    mInstance = new PresenterManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Destroys {@link AbstractPresenter} instance of certain {@link IPresenterObserver}
     * and removes it from the cache.
     *
     * @param observer existing observer to get his presenter.
     * @return true, if presenter was successfully destroyed, otherwise return false.
     * @see IPresenterObserver
     * @see #getPresenter(IPresenterObserver)
     */

    public boolean destroyPresenter(IPresenterObserver observer) {
        // Presenters are keyed by the observer's presenter name, so observers reporting the same
        // name share one presenter.
        String observerName = observer.getPresenterName();
        // A null entry counts as absent.
        if (mPresenterCache.containsKey(observerName) && mPresenterCache.get(observerName) != null) {
            mPresenterCache.get(observerName).onDestroy();
            mPresenterCache.remove(observerName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached {@link AbstractPresenter} instance for certain {@link IPresenterObserver},
     * creating and caching a new one if none exists.
     *
     * @param observer existing observer to get own presenter.
     * @param <Presenter> See {@link IPresenterObserver#getPresenterClass()}.
     * @return presenter instance for this observer.
     * @see IPresenterObserver
     * @see #destroyPresenter(IPresenterObserver)
     */

    public <Presenter extends AbstractPresenter> Presenter getPresenter(IPresenterObserver observer) {
        Class<Presenter> presenterClass = (Class<Presenter>) observer.getPresenterClass();
        AbstractPresenter presenter;
        String key = observer.getPresenterName();
        if (mPresenterCache.containsKey(key) && mPresenterCache.get(key) != null) {
            presenter = mPresenterCache.get(key);
        } else {
            try {
                // Needs an accessible no-argument constructor. Any failure is logged and rethrown
                // as RuntimeException, and nothing is cached.
                presenter = presenterClass.newInstance();
                mPresenterCache.put(key, presenter);
            } catch (Exception e) {
                Log.e(TAG, "Could not create presenter " + key, e);
                throw new RuntimeException("Also check if presenter has a default empty constructor which calls #super(), and screen class is parametrized with presenter class");
            }
        }
        // Unchecked cast: a cached presenter of another class under the same name fails with
        // ClassCastException at the caller.
        return (Presenter) presenter;
    }

    /**
     * This method should be used with Activity's onActivityResult method.
     * It handles the callback of library's events on appManager's(or any other library)'s end.
     */

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Broadcast to every cached presenter; each must check requestCode itself.
        for (Map.Entry<String, AbstractPresenter> entry : mPresenterCache.entrySet()) {
            entry.getValue().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * This method should be used with Activity's onRequestPermissionsResult(int, String[], int[]) method.
     * It handles the callback of library's events on appManager's(or any other library)'s end.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (Map.Entry<String, AbstractPresenter> entry : mPresenterCache.entrySet()) {
            entry.getValue().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
}
