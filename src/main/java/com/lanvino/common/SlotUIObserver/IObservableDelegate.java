package com.lanvino.common.SlotUIObserver;

import java.lang.reflect.Method;

/**
 * Keeps the observers of a UI controller and calls them back.
 */
public interface IObservableDelegate <T extends IBaseUIObserver>
{
    void assignMethods(T aClass);

    void attachObserver(T aObserver) throws BadObserverException;

    void detachObserver(T aObserver) throws BadObserverException;

    void notifyObservers(Method aMethod, Object[] aMethodPar);
}
