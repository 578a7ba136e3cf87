package com.lanvino.common.controller.settings.branding;

/**
 * The transport of SIP signalling; provisioning gives the ordinal.
 */
public enum ESipTransportType
{
	UDP,
	TCP,
	TLS
}
