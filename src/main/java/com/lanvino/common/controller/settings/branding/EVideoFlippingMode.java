package com.lanvino.common.controller.settings.branding;

/**
 * Mirroring of the local video preview; the renderer takes the ordinal.
 */
public enum EVideoFlippingMode
{
	None,
	Horizontal,
	Vertical
}
