package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the specific UI controllers that the UIController hub creates: its observers O, its
 * actions interface E and its current UI state S. The hub passes the real controllers' life-time
 * events on (onRCCreated, onRCShuttingDown) and calls onUiCtrlShutDown when it closes.
 */
public abstract class SpecUICtrl<O, E, S> implements IObservable<O>, IRCLifeTimeObserver
{
    protected S mState;
    /** The UI controllers this one reads from; the hub creates them before this one. */
    protected Class<?>[] mDependentUics;

    private final SyncObservableDelegate<O> mObservers = new SyncObservableDelegate<O>();

    public abstract E getUICtrlEvents();

    /**
     * Detaches from everything the constructor attached to.
     */
    public abstract void onUiCtrlShutDown();

    public S getState()
    {
        return mState;
    }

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

    @Override
    public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
    {
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
    {
    }
}
