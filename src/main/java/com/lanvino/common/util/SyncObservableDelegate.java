package com.lanvino.common.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Synchronous IObservable: observers are notified one after another on the calling thread, in
 * the order they were attached. An observer is stored at most once.
 */
public class SyncObservableDelegate<T> implements IObservable<T>
{
    private final CopyOnWriteArrayList<T> mObservers = new CopyOnWriteArrayList<T>();

    @Override
    public void attachObserver(T observer)
    {
        if (observer != null)
            mObservers.addIfAbsent(observer);
    }

    @Override
    public void detachObserver(T observer)
    {
        mObservers.remove(observer);
    }

    /**
     * Walks a snapshot, so observers may attach or detach from inside the action.
     */
    @Override
    public void notifyObserver(INotificationAction<T> action)
    {
        for (T observer : mObservers)
        {
            action.execute(observer);
        }
    }
}
