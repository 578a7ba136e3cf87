package com.lanvino.common.controller.settings;

/**
 * Transport of the media of an account through the tunnel (TSCF) server.
 */
public enum ETscfSocketTransportType
{
	Udp,
	Tcp,
	Tls
}
