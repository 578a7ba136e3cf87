package com.lanvino.common.sdkwrapper;

/**
 * Observer of PresenceWatcherSubsClient; the client reports nothing beyond being observable.
 */
public interface IPresenceWatcherSubsObserver {
}
