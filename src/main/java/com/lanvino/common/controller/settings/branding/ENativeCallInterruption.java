package com.lanvino.common.controller.settings.branding;

/**
 * What the other side of a held VoIP call hears while a call of the phone's own network
 * interrupts it: tones, silence, or an announcement.
 */
public enum ENativeCallInterruption
{
	Tones,
	Silence,
	Announcement
}
