package com.lanvino.common.observers;

/**
 * Observer of the video state of calls as VideoManager reports it.
 */
public interface IVideoStateObserver
{
}
