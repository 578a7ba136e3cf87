package com.lanvino.common.controller.settings.branding;

/**
 * Transport to the tunnel (TSM) server of an account.
 */
public enum ETsmTransportType
{
	Udp,
	Tcp,
	Tls
}
