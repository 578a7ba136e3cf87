package com.lanvino.common.controller.settings;

/**
 * Any observer of the settings controller; it dispatches by the sub-interfaces an observer
 * implements (ISettingsObserver, IAccountTemplatesObserver, IItspObserver).
 */
public interface ISettingsCtrlObserver
{
}
