/*
 * Reports each change of the presence watcher list with its count.
 */
package com.lanvino.common.sdkwrapper;

/**
 * Observer of PresenceWatcherSubsClient.
 */
public interface IPresenceWatcherSubsObserver {
    void onPresenceWatcherListChanged(int numOfWatchers, String request);
}
