package com.lanvino.common.uicf;

/**
 * Common type of the observers of real controllers.
 */
public interface IRealCtrlObserver
{
}
