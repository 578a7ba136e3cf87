package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/**
 * The codecs the app offers. Each is switched on or off separately for mobile networks and for
 * Wi-Fi, by the settings named after it with "Cell" and "Wifi" appended (e.g. G711uCell).
 */
public enum ECodecType
{
	G711u(EMediaType.Audio),
	G711a(EMediaType.Audio),
	G722(EMediaType.Audio),
	G729(EMediaType.Audio),
	GSM(EMediaType.Audio),
	ILBC(EMediaType.Audio),
	AMRWB(EMediaType.Audio),
	OPUSFB(EMediaType.Audio),
	SILKNB(EMediaType.Audio),
	SILKWB(EMediaType.Audio),
	H264(EMediaType.Video),
	VP8(EMediaType.Video);

	private final EMediaType mMediaType;

	ECodecType(EMediaType mediaType)
	{
		mMediaType = mediaType;
	}

	public EMediaType getMediaType()
	{
		return mMediaType;
	}

	public ESetting getCellSetting()
	{
		return ESetting.valueOf(name() + "Cell");
	}

	public ESetting getWifiSetting()
	{
		return ESetting.valueOf(name() + "Wifi");
	}

	/** The codec switched by setting, or null when setting switches no codec. */
	public static ECodecType getCodecType(ESetting setting)
	{
		for (ECodecType codec : values())
		{
			if (codec.getCellSetting() == setting || codec.getWifiSetting() == setting)
				return codec;
		}
		return null;
	}

	public static boolean isCodecSetting(ESetting setting)
	{
		return getCodecType(setting) != null;
	}

	/** True for a codec's mobile network switch. */
	public static boolean isCell(ESetting setting)
	{
		ECodecType codec = getCodecType(setting);
		return codec != null && codec.getCellSetting() == setting;
	}

	public static boolean isAudio(ESetting setting)
	{
		ECodecType codec = getCodecType(setting);
		return codec != null && codec.mMediaType == EMediaType.Audio;
	}
}
