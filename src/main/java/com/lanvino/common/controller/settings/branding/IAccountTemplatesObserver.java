package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Told when an account template is added, changed or removed.
 */
public interface IAccountTemplatesObserver extends ISettingsCtrlObserver
{
	void onAccTemplateAdded(AccTemplate accTemplate);

	void onAccTemplateChanged(AccTemplate accTemplate);

	void onAccTemplateRemoved(AccTemplate accTemplate);
}
