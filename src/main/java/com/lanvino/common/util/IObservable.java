/*
 * Contract for registering observers and handing each registered observer a notification action to
 * run.
 */
package com.lanvino.common.util;

public interface IObservable<T>
{
    public void attachObserver(T observer);
    
    public void detachObserver(T observer);
    
    public void notifyObserver(INotificationAction<T> action);
}
