package com.lanvino.common.util.timer;

/**
 * Called back when a TimeoutTask fires.
 */
public interface ITimerTask
{
    void onTimeout();
}
