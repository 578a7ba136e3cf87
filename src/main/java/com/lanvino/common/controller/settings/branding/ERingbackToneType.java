package com.lanvino.common.controller.settings.branding;

/**
 * The ringback tone played while an outgoing call rings (setting RingbackTone): the North
 * American one, the British one, or the European one.
 */
public enum ERingbackToneType
{
	Standard,
	UK,
	EU
}
