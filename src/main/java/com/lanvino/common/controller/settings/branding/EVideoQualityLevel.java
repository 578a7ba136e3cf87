package com.lanvino.common.controller.settings.branding;

/**
 * Video resolution (setting VideoQualityLevel); Automatic lets the SIP stack follow the network.
 * getIntValue is the level the SIP stack takes.
 */
public enum EVideoQualityLevel
{
	Automatic(0),
	Low(1),
	Medium(2),
	High(3);

	private final int mIntValue;

	EVideoQualityLevel(int intValue)
	{
		mIntValue = intValue;
	}

	public int getIntValue()
	{
		return mIntValue;
	}
}
