package com.lanvino.common.SlotUIObserver;

/**
 * Common type of the events (actions) interfaces of UI controllers.
 */
public interface IBaseUIEvents
{
}
