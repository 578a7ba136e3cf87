package com.lanvino.common.uicf;

/**
 * Common type of the observers of UI controllers.
 */
public interface IUICtrlObserver
{
}
