package com.lanvino.common.controller.settings.branding;

/**
 * Which calls are recorded automatically (setting AutoRecordCalls); the SIP stack takes the
 * ordinal.
 */
public enum ECallRecordingType
{
	None,
	Incoming,
	Outgoing,
	All;

	/**
	 * @return the type named by value in any letter case, or None for an unknown or missing name
	 */
	public static ECallRecordingType valueOfIgnoreCase(String value)
	{
		for (ECallRecordingType type : values())
		{
			if (type.name().equalsIgnoreCase(value))
				return type;
		}
		return None;
	}
}
