package com.lanvino.common.controller.settings.branding;

/**
 * What a GUI key names: a global preference, an account preference, or another GUI element.
 */
public enum EGuiKeyType
{
	GlobalPrefKey,
	AccountRelatedPrefKey,
	GuiElement
}
