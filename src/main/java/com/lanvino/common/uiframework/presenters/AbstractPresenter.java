package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.Arrays;

/**
 * There are ways to bind events/results from appManager (client's app) to be handled in app library.
 *
 * One can use {@link #onActivityResult(Activity, int, int, Intent)} to handle what is needed in app library, when user
 * submits changes on activity.
 * Also, one can use {@link #onRequestPermissionsResult(Activity, int, String[], int[])} to handle the result of permissions in app library.
 *
 * Use {@link #subscribe(IPresenterObserver)} and {@link #unsubscribe()} with activity's (or if needed fragment's) callbacks methods.
 * e.g. In appManager's MainActivity:
 * {@code onCreate()}:
 *  {@code mPresenter.subscribe(this);}
 *  {@code onDestroy(){}:}
 *  {@code mPresenter.unsubscribe();}
 *
 */
@SuppressWarnings("unchecked")
public abstract class AbstractPresenter implements IRealCtrlObserver, IPresenterActions {
    protected PresenterManager mPresenterManager;
    protected IPresenterObserver mObserver;
    protected UiStorage mCache;
    protected Controllers mControllers;

    public AbstractPresenter() {
        // Shared singletons are captured once, at construction.
        mCache = UiStorage.get();
        mControllers = Controllers.get();
        mPresenterManager = PresenterManager.get();
    }

    /**
     * Subscribes end-user activity or fragment to get com.lanvino.common.uiframework.presenters.Presenter's callbacks.
     * Without subscription, all callbacks are disabled.
     * @param observer activity to be used as observer
     */
    @Override
    public final synchronized void subscribe(IPresenterObserver observer) {
        // Subscribing null behaves like unsubscribe.
        if (observer == null) {
            Log.w(getClass().getSimpleName(), "Cannot subscribe null, unsubscribing.. ");
            mObserver = null;
        } else {
            Log.d(getClass().getSimpleName(), "Subscribing observer " + observer.getClass().getSimpleName());
            mObserver = observer;
        }
    }

    /**
     * Unsubscribes end-user activity or fragment from getting com.lanvino.common.uiframework.presenters.Presenter's callbacks.
     * Without subscription, all callbacks are disabled.
     */
    @Override
    public final synchronized void unsubscribe() {
        if (mObserver == null) {
            Log.w(getClass().getSimpleName(), "Cannot unsubscribe null observer");
        } else {
            Log.d(getClass().getSimpleName(), "Unsubscribing observer " + mObserver.getClass().getSimpleName());
            mObserver = null;
        }

    }


    // --- Presenter events ---

    protected void log(String msg) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(getClass().getSimpleName(), msg);
        }
    }

    /**
     * Creates new {@link IPresenterEvent} using provided type, no data and fires it via
     * {@link IPresenterObserver#onPresenterEvent(IPresenterEvent)} method.
     * <p/>
     * Restrictions:
     * <ul>
     * <li>This method does nothing if {@link #subscribe(IPresenterObserver)} has not been called.</li>
     * </ul>
     *
     * @param type event type
     */
    @Override
    public void firePresenterEvent(IPresenterEventTypeEnum type) {
        firePresenterEvent(type, null);
    }

    /**
     * Creates new {@link IPresenterEvent} using provided type and data, then fires it via
     * {@link IPresenterObserver#onPresenterEvent(IPresenterEvent)} method.
     * <p/>
     * Restrictions:
     * <ul>
     * <li>This method does nothing if {@link #subscribe(IPresenterObserver)} has not been called.</li>
     * </ul>
     *
     * @param type event type
     * @param data any data to pass with this event
     */
    @Override
    public void firePresenterEvent(IPresenterEventTypeEnum type, Object data) {
        // Type and data are captured now; the event is built even if no observer is there to
        // receive it.
        final IPresenterEvent event = new IPresenterEvent<IPresenterEventTypeEnum, Object>() {
            @Override
            public IPresenterEventTypeEnum getType() {
                return type;
            }

            @Override
            public Object getData() {
                return data;
            }
        };
        // Without an observer at fire time the event is logged and dropped, not queued.
        if (mObserver == null) {
            Log.e(getClass().getSimpleName(), "No observer found");
        } else {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // Checked again when the task runs, because the observer can unsubscribe or
                    // the app can be torn down meanwhile. mObserver is read at run time, so the
                    // event goes to whoever is subscribed then.
                    boolean appNotDestroyed = !Controllers.isDestroyed()
                            && !Observables.isDestroyed();
                    if (mObserver != null && appNotDestroyed) {
                        mObserver.onPresenterEvent(event);
                    }
                }
            };
            // Dispatch goes through the UiManager handler or the main thread, depending on this
            // setting.
            if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                UiManager.get().getHandler().post(task);
            } else {
                Threading.executeOnMainThread(task);
            }
        }
    }

    /**
     * To persist any object you need to override this method and use
     * {@link AbstractPresenter#persist(int, Object)} with specified key id.
     */
    @Override
    public void persist(String key, Object info) {
        // Prefixed with the simple class name, e.g. "LoginPresenter_user", so different presenter
        // classes do not share keys; classes with the same simple name in different packages do.
        String fullKey = getClass().getSimpleName() + "_" + key;
        mCache.save(fullKey, info);
    }

    /**
     * To persist any object you need to override this method and use
     * {@link AbstractPresenter#persist(String, Object)} with specified key id.
     */
    @Override
    public void persist(int key, Object info) {
        // Int keys become "Name_#5" and are stored under that string's hashCode; distinct strings
        // can share a hash code.
        String fullKey = getClass().getSimpleName() + "_#" + key;
        mCache.save(fullKey.hashCode(), info);
    }

    /**
     * To restore any object you need to override this method and use
     * {@link AbstractPresenter#restore(int)} with specified key id.
     */
    @Override
    public Object restore(int key) {
        String fullKey = getClass().getSimpleName() + "_#" + key;
        return mCache.restore(fullKey.hashCode());
    }

    /**
     * To clear any object you need to override this method and use
     * {@link AbstractPresenter#clear(int)} with specified key id.
     */
    @Override
    public void clear(int key) {
        String fullKey = getClass().getSimpleName() + "_#" + key;
        mCache.clear(fullKey.hashCode());
    }

    /**
     * To restore any object you need to override this method and use
     * {@link AbstractPresenter#restore(String)} with specified key id.
     */
    @Override
    public Object restore(String key) {
        String fullKey = getClass().getSimpleName() + "_" + key;
        return mCache.restore(fullKey);
    }

    /**
     * To clear any object you need to override this method and use
     * {@link AbstractPresenter#clear(String)} with specified key id.
     */
    @Override
    public void clear(String key) {
        String fullKey = getClass().getSimpleName() + "_" + key;
        mCache.clear(fullKey);
    }


    /**
     * <p>
     * Be aware! Always call super() to avoid inconsistency and abnormal behavior.
     * </p>
     *
     * Call this method on destroying application.
     * @see PresenterManager#destroy()
     */
    @Override
    public void onAppShuttingDown() {
        // Drops the observer and the manager reference, so events fired after this are dropped.
        unsubscribe();
        mPresenterManager = null;
    }

    /**
     * <p>
     * Be aware! Always call super() to avoid inconsistency and abnormal behavior.
     * </p>
     *
     * Call this method on destroying every single presenter.
     * @see PresenterManager#destroyPresenter(IPresenterObserver)
     */
    @Override
    public void onDestroy() {
        if(ClientConfig.get().isDebugMode()) {Log.d(this.getClass().getSimpleName(), "Destroying presenter...");}
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s", activity, requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        log(String.format("Permission result ready! Activity = %s, requestCode = %s, permissions = %s, grantResults = %s", activity, requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
    }
}
