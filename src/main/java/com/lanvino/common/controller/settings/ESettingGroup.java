package com.lanvino.common.controller.settings;

/**
 * Groups of settings; observers subscribe to the groups whose changes concern them.
 */
public enum ESettingGroup
{
	AccountsData,
	AppFeatures,
	AudioCodecSettings,
	BroadWorksData,
	CallForwarding,
	CallSettings,
	ColorSettings,
	GlobalSettings,
	LoggingSettings,
	MediaSettings,
	MessagingSettings,
	OtherSettings,
	SettingsData,
	SipSettings,
	Test,
	TravStrategySettings,
	VideoCodecSettings,
	VideoSettings
}
