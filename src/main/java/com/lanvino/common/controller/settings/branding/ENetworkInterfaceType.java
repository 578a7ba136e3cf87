package com.lanvino.common.controller.settings.branding;

/**
 * The network an account prefers for its traffic.
 */
public enum ENetworkInterfaceType
{
	Default,
	Wifi,
	Mobile
}
