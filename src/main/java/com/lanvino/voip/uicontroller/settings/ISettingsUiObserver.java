package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ISettingsObserver;

/**
 * A UI part told, on the main thread, which settings changed.
 */
public interface ISettingsUiObserver extends ISettingsObserver
{
}
