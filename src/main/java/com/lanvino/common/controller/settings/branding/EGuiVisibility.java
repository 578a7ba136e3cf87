package com.lanvino.common.controller.settings.branding;

/**
 * How a GUI element shows: usable, shown read-only, or hidden.
 */
public enum EGuiVisibility
{
	Enabled,
	Readonly,
	Hidden
}
