/*
 * Pairs an event interface T with an observable that K-type observers attach to.
 */
package com.lanvino.common.controller;

import com.lanvino.common.util.IObservable;

public interface IRCFireBase<T,K>
{
    T getEvents();
    IObservable<K> getObservable();
}
