package com.lanvino.common.controller.settings.itsp;

/**
 * Outcome of refreshing the list of internet telephony service providers.
 */
public enum EItspResult
{
	Success,
	Disabled
}
