package com.lanvino.common.controller.settings.branding;

/**
 * When the accounts unregister to save battery while the app is in the background (setting BatterySaver).
 */
public enum EBatterySaverMode
{
	Never,
	MobileNetwork,
	Always
}
