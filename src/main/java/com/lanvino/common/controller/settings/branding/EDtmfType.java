package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent: RFC 2833 events, SIP INFO, or in-band audio; provisioning gives the ordinal.
 */
public enum EDtmfType
{
	RFC,
	SIPINFO,
	INBAND
}
