package com.lanvino.common.uicf;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the real controllers. The top-level Controller creates them all, then calls
 * onStartCtrl on each (they may look up each other there), then onReadyCtrl on each; at shutdown
 * it calls onDestroyCtrl in reverse order.
 */
public abstract class RCtrlBase<O, E> implements IRealCtrlBase<O, E>, IObservable<O>
{
    private final SyncObservableDelegate<O> mObservers = new SyncObservableDelegate<O>();

    public abstract void onStartCtrl(IController controller, Context context);

    public abstract void onReadyCtrl();

    public abstract void onDestroyCtrl();

    /**
     * Shuts this controller down on its own, outside the Controller's start-up order.
     */
    public void shutDown() throws Throwable
    {
        onDestroyCtrl();
    }

    @Override
    public IObservable<O> getObservable()
    {
        return this;
    }

    @Override
    public void attachObserver(O observer)
    {
        mObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(O observer)
    {
        mObservers.detachObserver(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<O> action)
    {
        mObservers.notifyObserver(action);
    }
}
