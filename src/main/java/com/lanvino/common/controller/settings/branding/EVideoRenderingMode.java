package com.lanvino.common.controller.settings.branding;

/**
 * How a video surface fits the picture; the renderer takes the ordinal.
 */
public enum EVideoRenderingMode
{
	CenterCrop,
	Custom
}
