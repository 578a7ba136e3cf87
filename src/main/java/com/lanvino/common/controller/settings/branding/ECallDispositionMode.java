package com.lanvino.common.controller.settings.branding;

/**
 * What to do with an incoming call instead of answering it; the call managers pass the ordinal.
 */
public enum ECallDispositionMode
{
	/** Send the caller to voice mail (the call is declined). */
	sendVM,
	/** Forward the call to a given number. */
	callForward,
	/** Push the call to the mobile phone's own number. */
	pushCell
}
