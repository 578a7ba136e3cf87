package com.lanvino.common.controller.settings.branding;

/**
 * Whether calls placed with the phone's own dialer are taken over (setting CallIntercept).
 */
public enum EInterceptType
{
	Never,
	Ask,
	Always
}
