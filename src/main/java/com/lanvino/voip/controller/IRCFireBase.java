package com.lanvino.voip.controller;

import com.lanvino.common.util.IObservable;

/**
 * Pairs an events interface used for firing with an observable used for subscribing.
 */
interface IRCFireBase<T,K>
{
    T getEvents();
    IObservable<K> getObservable();
}
