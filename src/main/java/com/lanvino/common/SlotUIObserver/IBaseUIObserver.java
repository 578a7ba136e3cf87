package com.lanvino.common.SlotUIObserver;

/**
 * Common type of the observers a UI controller notifies.
 */
public interface IBaseUIObserver
{
}
