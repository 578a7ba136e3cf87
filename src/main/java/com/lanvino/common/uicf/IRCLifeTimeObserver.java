package com.lanvino.common.uicf;

/**
 * Told when a real controller has been created and when it is shutting down.
 */
public interface IRCLifeTimeObserver
{
    void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);

    void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);
}
