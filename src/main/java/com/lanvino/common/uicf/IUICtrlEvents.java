package com.lanvino.common.uicf;

/**
 * Common type of the actions interfaces of UI controllers.
 */
public interface IUICtrlEvents
{
}
