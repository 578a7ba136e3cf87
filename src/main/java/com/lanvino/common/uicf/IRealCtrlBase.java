package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A real (non-UI) controller as its users see it: the actions it offers and the observable that
 * reports its events.
 */
public interface IRealCtrlBase<O, E>
{
    E getEvents();

    IObservable<O> getObservable();
}
