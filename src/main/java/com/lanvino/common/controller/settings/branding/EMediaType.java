package com.lanvino.common.controller.settings.branding;

/**
 * Whether a codec carries audio or video.
 */
public enum EMediaType
{
	Audio,
	Video
}
