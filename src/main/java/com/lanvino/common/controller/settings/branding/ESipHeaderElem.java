package com.lanvino.common.controller.settings.branding;

/**
 * The parts of one custom SIP header entry of the setting SipCustomHeaders: the header's name and
 * value, and the codes of which headers, which action and which SIP methods it applies to.
 */
public enum ESipHeaderElem
{
	Name,
	Value,
	Headers,
	Action,
	Methods
}
