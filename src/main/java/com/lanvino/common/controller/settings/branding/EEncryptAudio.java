package com.lanvino.common.controller.settings.branding;

/**
 * Whether call audio is encrypted (SRTP); provisioning gives the ordinal.
 */
public enum EEncryptAudio
{
	Never,
	Optionally,
	BestEffort,
	Always
}
