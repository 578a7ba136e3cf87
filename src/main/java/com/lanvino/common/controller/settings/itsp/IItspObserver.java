package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Told how a refresh of the service provider list ended.
 */
public interface IItspObserver extends ISettingsCtrlObserver
{
	void onItspResult(EItspResult result);
}
