package com.lanvino.common.controller.settings;

import java.util.Set;

/**
 * Told, on the main thread, which settings changed in one commit.
 */
public interface ISettingsObserver extends ISettingsCtrlObserver
{
	void onSettingsChanged(Set<ESetting> changedSettings);
}
