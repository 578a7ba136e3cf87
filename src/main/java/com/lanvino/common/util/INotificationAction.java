package com.lanvino.common.util;

/**
 * Callback passed to IObservable.notifyObserver to act on an observer.
 */
public interface INotificationAction <T>
{
    /**
     * Handle the observer
     */
    public void execute(T observer);
    
}
