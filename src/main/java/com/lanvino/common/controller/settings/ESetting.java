/*
 * Defines the table of application settings as enum constants, each built from a primary group, a
 * SettingType, a default object, an immutability flag and optional extra groups, which the
 * accessors below return unchanged. The private map and list helpers build the collection defaults
 * while the constants are constructed, so each default object exists once per constant for the
 * life of the process. Group checks go through isInGroup, which tests the primary group first and
 * then the extra groups. ENatTravStrategy reads NatTravStrategyCustom from a settings store typed
 * on this enum to get the switch values of its Custom strategy.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application settings: each with its group, value type and default value. The defaults are
 * the build's branding data (Branding serves them): a fresh start runs with no provisioning
 * server, every URL points at this machine, and no licence, trial or purchase check passes on a
 * default. Immutable settings always take their default, whatever is stored.
 */
public enum ESetting
{
	/**
	 * Three-argument form with group MediaSettings, type INT and default 0. Java boxes the 0 as an
	 * Integer to fit the Object parameter. A constant declared this way is mutable and belongs to
	 * one group only.
	 */
	AECMode(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AECModeHeadset(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AECModeSpeaker(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AMRWBCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	AMRWBWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	AboutUrl1(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/aboutUrl1"),
	AboutUrl2(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/aboutUrl2"),
	/**
	 * Passes true as the fourth argument, so isImmutable reports true. No groups follow it, so the
	 * varargs array is empty and isInGroup matches SettingsData alone. SettingsRevision below is
	 * built the same way.
	 */
	AccSettingsRevision(ESettingGroup.SettingsData, SettingType.INT, 0, true),
	Allow3gCall(ESettingGroup.GlobalSettings, SettingType.BOOL, true),
	AllowEmptySIPPassword(ESettingGroup.GlobalSettings, SettingType.BOOL, false),
	AllowVoipCalls(ESettingGroup.GlobalSettings, SettingType.BOOL, true),
	AudioApiType(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AudioGainBluetooth(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AudioGainHeadphone(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AudioGainMain(ESettingGroup.MediaSettings, SettingType.INT, 0),
	AudioGainSet(ESettingGroup.MediaSettings, SettingType.BOOL, true),
	AudioMetersUpdateRate(ESettingGroup.MediaSettings, SettingType.INT, 200),
	AudioSource(ESettingGroup.MediaSettings, SettingType.INT, 7),
	/**
	 * A plain string setting whose default is the text None, not null and not an enum constant, so
	 * readers compare it as a string.
	 */
	AutoRecordCalls(ESettingGroup.CallSettings, SettingType.STR, "None"),
	AutoStartOnBoot(ESettingGroup.GlobalSettings, SettingType.BOOL, false),
	/**
	 * An enum-typed setting. The default must be a constant of the same class handed to
	 * SettingType.ofEnum, here EBatterySaverMode, so that the default and the declared type name
	 * the same enum.
	 */
	BatterySaver(ESettingGroup.GlobalSettings, SettingType.ofEnum(EBatterySaverMode.class), EBatterySaverMode.Never),
	BlfAllowFeature(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	BlfAllowListenBargeIn(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	BlfAllowNormalBargeIn(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	BlfAllowSilentAlert(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	BlfAllowWhisperBargeIn(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	BlfMaxNumberOfMonitoredLines(ESettingGroup.OtherSettings, SettingType.INT, 10),
	/**
	 * list() with no arguments yields an empty, resizable ArrayList, so the default is an empty
	 * list of strings rather than null. ScaMonitoredLines uses the same form.
	 */
	BlfMonitoredLines(ESettingGroup.OtherSettings, SettingType.ofList(SettingType.str()), list()),
	BroadWorksAccountId(ESettingGroup.BroadWorksData, SettingType.STR, ""),
	BroadWorksEnabled(ESettingGroup.BroadWorksData, SettingType.BOOL, false),
	BroadWorksEnterpriseCall(ESettingGroup.BroadWorksData, SettingType.BOOL, false),
	BroadWorksEnterpriseCallLog(ESettingGroup.BroadWorksData, SettingType.BOOL, false),
	BroadWorksXsiPassword(ESettingGroup.BroadWorksData, SettingType.STR, ""),
	BroadWorksXsiServer(ESettingGroup.BroadWorksData, SettingType.STR, "http://127.0.0.1:18474/xsi"),
	BroadWorksXsiUsername(ESettingGroup.BroadWorksData, SettingType.STR, ""),
	BuildRevision(ESettingGroup.SettingsData, SettingType.STR, ""),
	CallBackUrl(ESettingGroup.CallSettings, SettingType.STR, "http://127.0.0.1/callBackUrl"),
	CallIntercept(ESettingGroup.GlobalSettings, SettingType.ofEnum(EInterceptType.class), EInterceptType.Never),
	CallParkExtension(ESettingGroup.CallSettings, SettingType.STR, ""),
	CallParkLocation(ESettingGroup.CallSettings, SettingType.STR, ""),
	CallRecordingEnabled(ESettingGroup.CallSettings, SettingType.BOOL, false),
	CheckDeviceType(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	ChromecastEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	ChromecastLocalIp(ESettingGroup.OtherSettings, SettingType.STR, ""),
	ChromecastRemoteIp(ESettingGroup.OtherSettings, SettingType.STR, ""),
	ClockRate(ESettingGroup.MediaSettings, SettingType.INT, 16000),
	ClockRateSlowCPU(ESettingGroup.MediaSettings, SettingType.INT, 8000),
	/**
	 * map() pairs its arguments as key, value, key, value, so G711u maps to 0, GSM to 3 and so on
	 * up to VP8 at 126, twelve pairs in all. The LinkedHashMap keeps this written order, and since
	 * every key is a distinct ECodecType no pair overwrites another.
	 */
	CodecPayloadType(ESettingGroup.AudioCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.G711u, 0, ECodecType.GSM, 3, ECodecType.G711a, 8, ECodecType.G722, 9, ECodecType.G729, 18, ECodecType.ILBC, 97, ECodecType.AMRWB, 98, ECodecType.OPUSFB, 99, ECodecType.SILKWB, 100, ECodecType.SILKNB, 102, ECodecType.H264, 125, ECodecType.VP8, 126)),
	/**
	 * Ranks ten audio codecs with the values 1 to 10, each used once. Among the priority maps,
	 * H264 and VP8 appear only in the VideoCodecPriorities settings.
	 */
	CodecPrioritiesCell(ESettingGroup.AudioCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.G722, 1, ECodecType.G711u, 2, ECodecType.G711a, 3, ECodecType.GSM, 4, ECodecType.ILBC, 5, ECodecType.G729, 6, ECodecType.AMRWB, 7, ECodecType.OPUSFB, 8, ECodecType.SILKWB, 9, ECodecType.SILKNB, 10)),
	/**
	 * Holds the same pairs as CodecPrioritiesCell but comes from its own map() call. The two
	 * defaults are therefore separate LinkedHashMap instances, and a change to one default object
	 * leaves the other untouched.
	 */
	CodecPrioritiesWifi(ESettingGroup.AudioCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.G722, 1, ECodecType.G711u, 2, ECodecType.G711a, 3, ECodecType.GSM, 4, ECodecType.ILBC, 5, ECodecType.G729, 6, ECodecType.AMRWB, 7, ECodecType.OPUSFB, 8, ECodecType.SILKWB, 9, ECodecType.SILKNB, 10)),
	ColorAboutText(ESettingGroup.ColorSettings, SettingType.STR, "#212121"),
	ColorAuxNavBar(ESettingGroup.ColorSettings, SettingType.STR, "#1976D2"),
	ColorBlack(ESettingGroup.ColorSettings, SettingType.STR, "#000000"),
	ColorBrandDefault(ESettingGroup.ColorSettings, SettingType.STR, "FF1565C0"),
	ColorBrandTint(ESettingGroup.ColorSettings, SettingType.STR, "#1E88E5"),
	ColorCallBackground(ESettingGroup.ColorSettings, SettingType.STR, "#263238"),
	ColorCallKeypadBackground(ESettingGroup.ColorSettings, SettingType.STR, "#37474F"),
	ColorCallSelection(ESettingGroup.ColorSettings, SettingType.STR, "#546E7A"),
	ColorCallText(ESettingGroup.ColorSettings, SettingType.STR, "#FFFFFF"),
	ColorFilterBar(ESettingGroup.ColorSettings, SettingType.STR, "#E3F2FD"),
	ColorNavBar(ESettingGroup.ColorSettings, SettingType.STR, "#F5F5F5"),
	ColorPhoneBackground(ESettingGroup.ColorSettings, SettingType.STR, "#FFFFFF"),
	ColorPhoneBackgroundDividers(ESettingGroup.ColorSettings, SettingType.STR, "#CFD8DC"),
	ColorPhoneBackgroundExt(ESettingGroup.ColorSettings, SettingType.STR, "#ECEFF1"),
	ColorPhoneCall(ESettingGroup.ColorSettings, SettingType.STR, "#43A047"),
	ColorPhoneNumberBackground(ESettingGroup.ColorSettings, SettingType.STR, "#FFFFFF"),
	ColorPhoneNumberText(ESettingGroup.ColorSettings, SettingType.STR, "#212121"),
	ColorPhoneSelection(ESettingGroup.ColorSettings, SettingType.STR, "#90CAF9"),
	ColorPhoneText(ESettingGroup.ColorSettings, SettingType.STR, "#212121"),
	ColorSearchBar(ESettingGroup.ColorSettings, SettingType.STR, "#E3F2FD"),
	ColorSegControl(ESettingGroup.ColorSettings, SettingType.STR, "#1565C0"),
	ColorSelection(ESettingGroup.ColorSettings, SettingType.STR, "#90CAF9"),
	ColorTabBar(ESettingGroup.ColorSettings, SettingType.STR, "#1565C0"),
	ColorTabBarSelection(ESettingGroup.ColorSettings, SettingType.STR, "#0D47A1"),
	ColorTabNormal(ESettingGroup.ColorSettings, SettingType.STR, "#BBDEFB"),
	ColorTabSelected(ESettingGroup.ColorSettings, SettingType.STR, "#FFFFFF"),
	ColorWhite(ESettingGroup.ColorSettings, SettingType.STR, "#FFFFFF"),
	ContactDisplayOrder(ESettingGroup.OtherSettings, SettingType.INT, 1),
	ContactImage(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	ContactSortOrder(ESettingGroup.OtherSettings, SettingType.INT, 1),
	CustomPostAuthBaseURL(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/customPostAuthBaseURL"),
	CustomPostAuthPathToPOST(ESettingGroup.OtherSettings, SettingType.STR, ""),
	CustomPrefixCallingEnabled(ESettingGroup.CallSettings, SettingType.BOOL, false),
	CustomPrefixCallingNumber(ESettingGroup.CallSettings, SettingType.STR, ""),
	DefaultCameraFront(ESettingGroup.VideoSettings, SettingType.BOOL, false),
	Department(ESettingGroup.OtherSettings, SettingType.STR, "department"),
	DisableEditMenuOnDialpad(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	DisableNativeKeyboardOnDialpad(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	DisplayName(ESettingGroup.OtherSettings, SettingType.STR, "displayName"),
	DnsServer3(ESettingGroup.SipSettings, SettingType.STR, ""),
	DnsServer4(ESettingGroup.SipSettings, SettingType.STR, ""),
	DnsSrv(ESettingGroup.TravStrategySettings, SettingType.BOOL, true),
	DoCallScreenRecoloring(ESettingGroup.ColorSettings, SettingType.BOOL, false),
	E911AddressUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/e911AddressUrl"),
	ECAudioEffect(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	EchoCancellation(ESettingGroup.MediaSettings, SettingType.BOOL, true),
	Email(ESettingGroup.OtherSettings, SettingType.STR, "mail"),
	/**
	 * Defaults to a two-element list holding the strings 911 and 112, in that order.
	 */
	EmergencyNumbers(ESettingGroup.GlobalSettings, SettingType.ofList(SettingType.str()), list("911", "112")),
	EmergencyNumbersFiltering(ESettingGroup.GlobalSettings, SettingType.BOOL, false),
	EnableContactOrderButtons(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	EncodeHashInUri(ESettingGroup.SipSettings, SettingType.BOOL, false),
	EulaAccepted(ESettingGroup.SettingsData, SettingType.BOOL, false),
	EulaAcceptedDuringOnboarding(ESettingGroup.SettingsData, SettingType.BOOL, false),
	EulaDontShow(ESettingGroup.SettingsData, SettingType.BOOL, false),
	EulaInWebView(ESettingGroup.SettingsData, SettingType.BOOL, false),
	EulaShowAfterLogin(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ExternalOnboarding(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	FeatureAccountPoints(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureAmrwb(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureAnalytics(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureAudioMeters(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureAutoAnswer(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	/**
	 * The only Feature constant that passes true as the fourth argument, so among the feature
	 * flags only this one reports isImmutable.
	 */
	FeatureAutoBuyBW(ESettingGroup.AppFeatures, SettingType.BOOL, false, true),
	FeatureAutoBuyImps(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureBroadWorks(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureBusyLampField(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallBack(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallMonitor(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallPark(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallQualityIndicator(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallRecording(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCallWaiting(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureChromecast(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureClearPasswordOnProvLogout(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCollaboration(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureConfirmDialing(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureContactGroups(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCrashDialog(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureCustomPrefixCalling(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureDeviceRegistration(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureDisableChangeDefaultAccount(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureDisableMyStatusNote(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureDisableStatusChange(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureDoRecoloringInRuntime(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureEmergencyPopUp(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureFacebook(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureFavourites(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureG729(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureGenband(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideAddAccountButton(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideAddCallButton(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideDeleteProvAccount(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideGenericAcc(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideHelpScreen(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideHoldCallButton(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideLicenseType(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHidePremiumFeatures(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideVoiceMailButton(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHideXmppAcc(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureHockeyApp(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureIMAPSync(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureImps(ESettingGroup.AppFeatures, SettingType.BOOL, true),
	FeatureInsertUnicodeEmoticons(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureIntercom(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureItsp(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureLdap(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureLicenseTracking(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureLimitSMSCompositionLength(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureOnboarding(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeaturePassivePresence(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeaturePhoneNumberFormatting(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureProvisioning(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureProvisioningLoginOptions(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureProvisioningOnce(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeaturePullCall(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeaturePush(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRCS(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRemoteDebug(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRemoteSync(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureResendFailedMessages(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRogersCallManagement(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRogersE911Address(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRogersNabSync(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureRuntimeBranding(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureServerConferencing(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureSharedCallAppearance(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureShowGenericAccLast(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureShowWebTab(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureSimpleVersionInfo(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureSimplifiedClientLog(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureSimplifiedServiceMessages(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureSocialMediaShare(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureTabsCustomized(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureTabsOnBottom(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureTsmTunnel(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureVQmon(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	/**
	 * One of the two feature flags, with FeatureImps, whose default is true. Every other Feature
	 * constant defaults to false.
	 */
	FeatureVideo(ESettingGroup.AppFeatures, SettingType.BOOL, true),
	FeatureWebHelp(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureWebPopUp(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FeatureX(ESettingGroup.AppFeatures, SettingType.BOOL, false),
	FirstName(ESettingGroup.OtherSettings, SettingType.STR, "givenName"),
	ForceAudioTrackApi(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ForceSoftwareAEC(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ForceSoftwareNS(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ForceSpeakerFix(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ForwardCalls(ESettingGroup.CallForwarding, SettingType.BOOL, false),
	ForwardToNumber(ESettingGroup.CallForwarding, SettingType.STR, ""),
	G711aCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G711aWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G711uCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G711uWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G722Cell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G722Wifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, true),
	G729Cell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	G729Wifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	GSMCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	GSMWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	/**
	 * An INT default of -1, the only negative default in this table.
	 */
	GcmAppVersion(ESettingGroup.SettingsData, SettingType.INT, -1),
	GcmRegistrationId(ESettingGroup.SettingsData, SettingType.STR, ""),
	GenbandCCCDEnable(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandDisableCallTransfer(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnableCallGrabber(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnableClickToCall(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnableGlobalDirectorySearch(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnableMeetMeConference(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnablePushToCell(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnablePushToVoIP(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandEnableSingleStageDialing(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GenbandMeetMeAccessCode(ESettingGroup.CallSettings, SettingType.STR, ""),
	GenbandMeetMeConferenceSipUri(ESettingGroup.CallSettings, SettingType.STR, ""),
	GrabCallEnabled(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GrabCallPrompt(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GrabCallRequireNativeCall(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GrabCallShowOnDialpad(ESettingGroup.CallSettings, SettingType.BOOL, false),
	GrabCallSipUri(ESettingGroup.CallSettings, SettingType.STR, ""),
	/**
	 * Uses the full five-argument form: a map from string keys to EGuiVisibility values, an empty
	 * default, immutable false, and AppFeatures as an extra group. getGroup returns SettingsData,
	 * while isInGroup is true for both SettingsData and AppFeatures.
	 */
	GuiVisibilities(ESettingGroup.SettingsData, SettingType.ofMap(SettingType.str(), SettingType.enumType(EGuiVisibility.class)), map(), false, ESettingGroup.AppFeatures),
	H264Cell(ESettingGroup.VideoCodecSettings, SettingType.BOOL, true),
	H264Wifi(ESettingGroup.VideoCodecSettings, SettingType.BOOL, true),
	HaveSoftphoneType(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	HelpLocalFile(ESettingGroup.OtherSettings, SettingType.STR, ""),
	HelpServerUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/helpServerUrl"),
	HideAudioCodec(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	HideInitialCursorOnDialpad(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	HockeyAppPublicId(ESettingGroup.OtherSettings, SettingType.STR, ""),
	HomePhone(ESettingGroup.OtherSettings, SettingType.STR, "homePhone"),
	HtmlEula(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	HttpUserAgent(ESettingGroup.SipSettings, SettingType.STR, "Softphone"),
	ILBCCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	ILBCWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	IMAPSyncEnabled(ESettingGroup.MessagingSettings, SettingType.BOOL, false),
	IMAPSyncHost(ESettingGroup.MessagingSettings, SettingType.STR, ""),
	IMAPSyncMailbox(ESettingGroup.MessagingSettings, SettingType.STR, ""),
	IMAPSyncPassword(ESettingGroup.MessagingSettings, SettingType.STR, ""),
	ImAlertSound(ESettingGroup.MessagingSettings, SettingType.BOOL, true),
	ImAlertTextTone(ESettingGroup.MessagingSettings, SettingType.STR, ""),
	ImAlertVibration(ESettingGroup.MessagingSettings, SettingType.BOOL, true),
	ImFocusTab(ESettingGroup.MessagingSettings, SettingType.BOOL, false),
	/**
	 * Its primary group is MessagingSettings, but the trailing GlobalSettings argument also makes
	 * isInGroup(GlobalSettings) true. The false before it only fills the immutable slot so that
	 * the varargs can follow.
	 */
	ImPresence(ESettingGroup.MessagingSettings, SettingType.BOOL, true, false, ESettingGroup.GlobalSettings),
	ImPresenceData(ESettingGroup.MessagingSettings, SettingType.STR, ""),
	ImportDecision(ESettingGroup.SettingsData, SettingType.ofEnum(EImportDecision.class), EImportDecision.UNDECIDED),
	Jabber(ESettingGroup.OtherSettings, SettingType.STR, "jabberID"),
	LastName(ESettingGroup.OtherSettings, SettingType.STR, "sn"),
	LastUser(ESettingGroup.SettingsData, SettingType.STR, ""),
	LdapEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterCity(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterDepartment(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterDisplayName(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterEmail(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterFirstName(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterHomePhone(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterJabber(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterJobTitle(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterLastName(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterMobilePhone(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapFilterSoftphone(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapFilterWorkPhone(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	LdapPassword(ESettingGroup.OtherSettings, SettingType.STR, ""),
	LdapRootDN(ESettingGroup.OtherSettings, SettingType.STR, ""),
	LdapSearchBaseDN(ESettingGroup.OtherSettings, SettingType.STR, ""),
	LdapSearchScope(ESettingGroup.OtherSettings, SettingType.INT, 2),
	LdapServer(ESettingGroup.OtherSettings, SettingType.STR, ""),
	LdapUseSSL(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	LdapUserName(ESettingGroup.OtherSettings, SettingType.STR, ""),
	LogCustomerDomain(ESettingGroup.LoggingSettings, SettingType.STR, ""),
	LogCustomerUser(ESettingGroup.LoggingSettings, SettingType.STR, ""),
	LongPressOneForVoicemail(ESettingGroup.CallSettings, SettingType.BOOL, false),
	/**
	 * Immutable like the constant after it: both pass true in the fourth argument and no extra
	 * groups, with INT defaults of 60 and 3.
	 */
	MarketLicenseFailuresRecheckInterval(ESettingGroup.SettingsData, SettingType.INT, 60, true),
	MarketLicenseFailuresTreshold(ESettingGroup.SettingsData, SettingType.INT, 3, true),
	MaxAccounts(ESettingGroup.OtherSettings, SettingType.INT, 10),
	MaxLogging(ESettingGroup.LoggingSettings, SettingType.BOOL, false),
	MaxSmsRecipients(ESettingGroup.MessagingSettings, SettingType.INT, 10),
	MediaQuality(ESettingGroup.MediaSettings, SettingType.INT, 0),
	MediaQualitySlowCPU(ESettingGroup.MediaSettings, SettingType.INT, 0),
	/**
	 * The f suffix boxes the default as a Float, in line with the FLOAT type; a plain 1.0 would be
	 * boxed as a Double. SpeakerGain is declared the same way.
	 */
	MicrophoneGain(ESettingGroup.MediaSettings, SettingType.FLOAT, 1.0f),
	MinBufferSizePlay(ESettingGroup.MediaSettings, SettingType.INT, 0),
	MinBufferSizeRec(ESettingGroup.MediaSettings, SettingType.INT, 0),
	MobilePhone(ESettingGroup.OtherSettings, SettingType.STR, "mobile"),
	NSAudioEffect(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	NSModeHeadset(ESettingGroup.MediaSettings, SettingType.INT, 0),
	NSModeSpeaker(ESettingGroup.MediaSettings, SettingType.INT, 0),
	NabSyncAllowWifiOnly(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	NabSyncEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	/**
	 * Backs ENatTravStrategy.Custom, whose getValues reads this setting with getMap, keyed by
	 * ENatTravStrategyElem with Boolean values. The default is an empty map. applyStrategy skips
	 * any element that has no entry, and determineStrategy matches Custom only when the map read
	 * back has an entry for each of the eight elements, with values equal to the account's.
	 */
	NatTravStrategyCustom(ESettingGroup.TravStrategySettings, SettingType.ofMap(SettingType.enumType(ENatTravStrategyElem.class), SettingType.bool()), map()),
	NativeCallInterruption(ESettingGroup.SipSettings, SettingType.ofEnum(ENativeCallInterruption.class), ENativeCallInterruption.Tones),
	NetworkOperatorNumericName(ESettingGroup.OtherSettings, SettingType.STR, ""),
	/**
	 * Typed on ETravStrategy from the branding package, a different enum from ENatTravStrategy in
	 * this package. The default is its Default constant.
	 */
	NetworkTravStrategy(ESettingGroup.TravStrategySettings, SettingType.ofEnum(ETravStrategy.class), ETravStrategy.Default),
	NoImAlertWhileOnCall(ESettingGroup.MessagingSettings, SettingType.BOOL, false),
	NoiseReduction(ESettingGroup.MediaSettings, SettingType.BOOL, true),
	NoiseReductionOut(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	NotificationsActiveCallEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	NotificationsEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	NotificationsIMEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	NotificationsMissedCallEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	NotificationsSMSEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	NotificationsVoicemailEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	OPUSFBCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	OPUSFBWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	OfficePhone(ESettingGroup.OtherSettings, SettingType.STR, "telephoneNumber"),
	OnboardingDelaySeconds(ESettingGroup.SettingsData, SettingType.INT, 5),
	OnboardingForce(ESettingGroup.SettingsData, SettingType.BOOL, false),
	OnboardingInProgress(ESettingGroup.SettingsData, SettingType.BOOL, false),
	OnboardingUrlAfterLogout(ESettingGroup.SettingsData, SettingType.STR, ""),
	OneToOneIntercomEnabled(ESettingGroup.CallSettings, SettingType.BOOL, false),
	PhoneForegroundColor(ESettingGroup.ColorSettings, SettingType.STR, "#212121"),
	PhoneNumberSeperator(ESettingGroup.OtherSettings, SettingType.STR, "-"),
	PhytterBalanceUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/phytterBalanceUrl"),
	PhytterPurchasePointsUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/phytterPurchasePointsUrl"),
	PhytterRegisterUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/phytterRegisterUrl"),
	PhytterSettingsUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/phytterSettingsUrl"),
	PlayMusicOnHold(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	/**
	 * Besides MediaSettings, the trailing GlobalSettings argument places it in a second group for
	 * isInGroup.
	 */
	PlaybackStream(ESettingGroup.MediaSettings, SettingType.INT, 0, false, ESettingGroup.GlobalSettings),
	ProvisioningAutoLogin(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ProvisioningIgnoreTlsCertVerify(ESettingGroup.SettingsData, SettingType.BOOL, false),
	/**
	 * The L suffix makes the default a Long to go with the LONG type; a bare 0 would box as an
	 * Integer. TimeStamp is declared the same way.
	 */
	ProvisioningLoginExpiration(ESettingGroup.SettingsData, SettingType.LONG, 0L),
	ProvisioningPassword(ESettingGroup.SettingsData, SettingType.STR, ""),
	ProvisioningPasswordUrl(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1/provisioningPasswordUrl"),
	ProvisioningRegisterUrl(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1/provisioningRegisterUrl"),
	ProvisioningRememberPassword(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ProvisioningSPID(ESettingGroup.SettingsData, SettingType.STR, ""),
	ProvisioningServerUrl(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1:18471/provisioningServerUrl"),
	ProvisioningServerUrlSecond(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1/provisioningServerUrlSecond"),
	ProvisioningUsername(ESettingGroup.SettingsData, SettingType.STR, ""),
	ProvisioningUsernameUrl(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1/provisioningUsernameUrl"),
	PushGcmApiKey(ESettingGroup.SettingsData, SettingType.STR, ""),
	PushGcmProjectId(ESettingGroup.SettingsData, SettingType.STR, ""),
	PushRegistered(ESettingGroup.SettingsData, SettingType.BOOL, false),
	PushServerUrl(ESettingGroup.SettingsData, SettingType.STR, "http://127.0.0.1/pushServerUrl"),
	/**
	 * With QosRtpDscpValue and QosSipDscpValue, this switch sits in MediaSettings and, through the
	 * extra argument, in GlobalSettings too.
	 */
	Qos(ESettingGroup.MediaSettings, SettingType.BOOL, false, false, ESettingGroup.GlobalSettings),
	QosRtpDscpValue(ESettingGroup.MediaSettings, SettingType.INT, 46, false, ESettingGroup.GlobalSettings),
	QosSipDscpValue(ESettingGroup.MediaSettings, SettingType.INT, 26, false, ESettingGroup.GlobalSettings),
	RTPPortAudioEnd(ESettingGroup.SipSettings, SettingType.INT, 0),
	RTPPortAudioStart(ESettingGroup.SipSettings, SettingType.INT, 0),
	RTPPortStart(ESettingGroup.SipSettings, SettingType.INT, 0),
	RTPPortVideoEnd(ESettingGroup.SipSettings, SettingType.INT, 0),
	RTPPortVideoStart(ESettingGroup.SipSettings, SettingType.INT, 0),
	RcsAccountNickname(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RcsProvisionHttp(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/rcsProvisionHttp"),
	RcsProvisionHttps(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/rcsProvisionHttps"),
	RcsProvisionPassword(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RcsProvisionUseDefault(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	RcsProvisionUsername(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RemoteDebugAuthPassword(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RemoteDebugAuthTimeout(ESettingGroup.OtherSettings, SettingType.INT, 60),
	RemoteDebugAuthUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1:18472/remoteDebugAuthUrl"),
	RemoteDebugAuthUser(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RemoteDebugUrl(ESettingGroup.OtherSettings, SettingType.STR, "ws://127.0.0.1:18473/remoteDebugUrl"),
	RemoveFullyQualifiedNameFromContacts(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	RingbackTone(ESettingGroup.MediaSettings, SettingType.ofEnum(ERingbackToneType.class), ERingbackToneType.Standard),
	Ringtone(ESettingGroup.OtherSettings, SettingType.STR, ""),
	RuntimeBrandingAboutLogo(ESettingGroup.ColorSettings, SettingType.STR, ""),
	RuntimeBrandingCallBackground(ESettingGroup.ColorSettings, SettingType.STR, ""),
	RuntimeBrandingSplashBackground(ESettingGroup.ColorSettings, SettingType.STR, ""),
	SILKNBCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	SILKNBWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	SILKWBCell(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	SILKWBWifi(ESettingGroup.AudioCodecSettings, SettingType.BOOL, false),
	SIPPortEnd(ESettingGroup.SipSettings, SettingType.INT, 0),
	SIPPortStart(ESettingGroup.SipSettings, SettingType.INT, 0),
	ScaAllowFeature(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	ScaHoldUri(ESettingGroup.OtherSettings, SettingType.STR, ""),
	ScaMaxNumberOfMonitoredLines(ESettingGroup.OtherSettings, SettingType.INT, 10),
	ScaMonitoredLines(ESettingGroup.OtherSettings, SettingType.ofList(SettingType.str()), list()),
	SendLandscape(ESettingGroup.VideoSettings, SettingType.BOOL, false),
	ServerConfURI(ESettingGroup.CallSettings, SettingType.STR, ""),
	SettingsExportEnabled(ESettingGroup.SettingsData, SettingType.BOOL, false),
	SettingsImportEnabled(ESettingGroup.SettingsData, SettingType.BOOL, false),
	SettingsRevision(ESettingGroup.SettingsData, SettingType.INT, 0, true),
	ShowAudioMeters(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ShowBalloonOnIdlePhoneScreen(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ShowDlgOnceAfterProvLoggedin(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ShowDlgPopUp(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ShowIconsInSettings(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	ShowLogOutOnSettingsAndSystemMenu(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	ShowPacketLoss(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	ShowPreferenceAutoRecordCallWarning(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	ShowPreferenceSMSDialog(ESettingGroup.MessagingSettings, SettingType.BOOL, false),
	ShowProvisioningLoginOptionsDialog(ESettingGroup.SettingsData, SettingType.BOOL, false),
	ShowRegIssueAlert(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	ShowUriDomain(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	ShowUrlHandlerOptions(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	SingleTouchtoCall(ESettingGroup.CallSettings, SettingType.BOOL, false),
	/**
	 * A list whose elements are each a map from ESipHeaderElem to variant values, nested through
	 * SettingType.map inside SettingType.ofList. The default is an empty list.
	 */
	SipCustomHeaders(ESettingGroup.SipSettings, SettingType.ofList(SettingType.map(SettingType.enumType(ESipHeaderElem.class), SettingType.variant())), list()),
	SipT1Timeout(ESettingGroup.SipSettings, SettingType.INT, 0),
	SipT2Timeout(ESettingGroup.SipSettings, SettingType.INT, 0),
	SipT4Timeout(ESettingGroup.SipSettings, SettingType.INT, 0),
	SipTDTimeout(ESettingGroup.SipSettings, SettingType.INT, 0),
	SipUserAgent(ESettingGroup.SipSettings, SettingType.STR, "Softphone"),
	Sms(ESettingGroup.MessagingSettings, SettingType.BOOL, false),
	Softphone(ESettingGroup.OtherSettings, SettingType.STR, "ipPhone"),
	SpeakerGain(ESettingGroup.MediaSettings, SettingType.FLOAT, 1.0f),
	SsmEnabled(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	SsmReadStamp(ESettingGroup.SettingsData, SettingType.STR, ""),
	SsmUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/ssmUrl"),
	StoredProvisioningPassword(ESettingGroup.SettingsData, SettingType.STR, ""),
	StoredProvisioningUsername(ESettingGroup.SettingsData, SettingType.STR, ""),
	StripDash(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	StunSrv(ESettingGroup.TravStrategySettings, SettingType.STR, ""),
	TelephonyCodecPayloadType(ESettingGroup.SipSettings, SettingType.INT, 101),
	TimeStamp(ESettingGroup.SettingsData, SettingType.LONG, 0L),
	TravStrategy(ESettingGroup.TravStrategySettings, SettingType.INT, 0),
	/**
	 * Five ETravStrategyElem entries, written in the order Stun, Ice, Dns, Stun3G, Ice3G, as in
	 * the three maps below. Here Stun, Dns and Stun3G are on and both Ice entries are off.
	 */
	TravStrategyApp(ESettingGroup.TravStrategySettings, SettingType.ofMap(SettingType.enumType(ETravStrategyElem.class), SettingType.bool()), map(ETravStrategyElem.Stun, true, ETravStrategyElem.Ice, false, ETravStrategyElem.Dns, true, ETravStrategyElem.Stun3G, true, ETravStrategyElem.Ice3G, false)),
	/**
	 * Only Dns is on. TravStrategyUser below starts with the same values, but each comes from its
	 * own map() call, so they are separate objects.
	 */
	TravStrategyDefault(ESettingGroup.TravStrategySettings, SettingType.ofMap(SettingType.enumType(ETravStrategyElem.class), SettingType.bool()), map(ETravStrategyElem.Stun, false, ETravStrategyElem.Ice, false, ETravStrategyElem.Dns, true, ETravStrategyElem.Stun3G, false, ETravStrategyElem.Ice3G, false)),
	/**
	 * All five elements are off, which makes this the only one of these four maps with Dns off.
	 */
	TravStrategyServer(ESettingGroup.TravStrategySettings, SettingType.ofMap(SettingType.enumType(ETravStrategyElem.class), SettingType.bool()), map(ETravStrategyElem.Stun, false, ETravStrategyElem.Ice, false, ETravStrategyElem.Dns, false, ETravStrategyElem.Stun3G, false, ETravStrategyElem.Ice3G, false)),
	TravStrategyUser(ESettingGroup.TravStrategySettings, SettingType.ofMap(SettingType.enumType(ETravStrategyElem.class), SettingType.bool()), map(ETravStrategyElem.Stun, false, ETravStrategyElem.Ice, false, ETravStrategyElem.Dns, true, ETravStrategyElem.Stun3G, false, ETravStrategyElem.Ice3G, false)),
	/**
	 * Immutable and string-typed, so its numeric-looking default is the text "0", not an int.
	 * Anything reading it as a number has to parse it.
	 */
	TrialDays(ESettingGroup.SettingsData, SettingType.STR, "0", true),
	UseBluetooth(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	UseCallHeads(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	UseHardwareDecoding(ESettingGroup.VideoSettings, SettingType.BOOL, false),
	UseHardwareEncoding(ESettingGroup.VideoSettings, SettingType.BOOL, false),
	/**
	 * A general setting in TravStrategySettings, separate from the per-account switches that
	 * ENatTravStrategyElem maps onto EAccSetting values such as UseIceWifi and UseIceMobile.
	 * ENatTravStrategy does not read this setting.
	 */
	UseIce(ESettingGroup.TravStrategySettings, SettingType.BOOL, false),
	UseIce3G(ESettingGroup.TravStrategySettings, SettingType.BOOL, false),
	UseLEDNotifications(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	UseNewWindowManager(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	UsePhoneticSorting(ESettingGroup.OtherSettings, SettingType.BOOL, false),
	UsePrack(ESettingGroup.SipSettings, SettingType.BOOL, false),
	UseProximitySensor(ESettingGroup.CallSettings, SettingType.BOOL, true),
	UseRawLogoImages(ESettingGroup.ColorSettings, SettingType.BOOL, false),
	UseRport(ESettingGroup.SipSettings, SettingType.BOOL, true),
	UseStun(ESettingGroup.TravStrategySettings, SettingType.BOOL, false),
	UseStun3G(ESettingGroup.TravStrategySettings, SettingType.BOOL, false),
	UseVpn(ESettingGroup.GlobalSettings, SettingType.BOOL, false),
	VP8Cell(ESettingGroup.VideoCodecSettings, SettingType.BOOL, true),
	VP8Wifi(ESettingGroup.VideoCodecSettings, SettingType.BOOL, true),
	Vad(ESettingGroup.MediaSettings, SettingType.BOOL, false),
	VerboseLogging(ESettingGroup.LoggingSettings, SettingType.BOOL, false),
	VerifyHttpsCert(ESettingGroup.OtherSettings, SettingType.BOOL, true),
	/**
	 * Ranks H264 at 1 and VP8 at 2. The Cell and Wifi variants below hold equal pairs in their own
	 * map instances.
	 */
	VideoCodecPriorities(ESettingGroup.VideoCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.H264, 1, ECodecType.VP8, 2)),
	VideoCodecPrioritiesCell(ESettingGroup.VideoCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.H264, 1, ECodecType.VP8, 2)),
	VideoCodecPrioritiesWifi(ESettingGroup.VideoCodecSettings, SettingType.ofMap(SettingType.enumType(ECodecType.class), SettingType.integer()), map(ECodecType.H264, 1, ECodecType.VP8, 2)),
	/**
	 * Declared under VideoSettings with MediaSettings as its extra group. Code that walks
	 * MediaSettings through isInGroup finds it; a check on getGroup alone does not.
	 */
	VideoEnabled(ESettingGroup.VideoSettings, SettingType.BOOL, false, false, ESettingGroup.MediaSettings),
	VideoQualityLevel(ESettingGroup.VideoSettings, SettingType.ofEnum(EVideoQualityLevel.class), EVideoQualityLevel.Automatic),
	VideoRenderingMode(ESettingGroup.VideoSettings, SettingType.ofEnum(EVideoRenderingMode.class), EVideoRenderingMode.CenterCrop),
	VideoShowFps(ESettingGroup.VideoSettings, SettingType.BOOL, false),
	WebName(ESettingGroup.OtherSettings, SettingType.STR, ""),
	WebUrl(ESettingGroup.OtherSettings, SettingType.STR, "http://127.0.0.1/webUrl"),
	/**
	 * The semicolon after the last constant ends the constant list. The fields, constructors and
	 * methods below are shared by every constant, since none declares a body of its own.
	 */
	WifiLock(ESettingGroup.GlobalSettings, SettingType.BOOL, false);

	/** Revision of this settings table; SettingsUpgradeManager upgrades stored settings to it. */
	private static final int SETTINGS_VERSION = 1;

	/**
	 * Primary group, returned by getGroup. isInGroup checks it before the extra groups.
	 */
	private final ESettingGroup mGroup;
	/**
	 * Extra groups taken from the varargs. For every constant declared above this is an array,
	 * empty when no groups are passed, which lets isInGroup wrap it without a null check.
	 */
	private final ESettingGroup[] mOtherGroups;
	/**
	 * ESetting does no type checking itself: nothing here compares mDefaultValue with this type,
	 * so each constant's default literal must already fit it.
	 */
	private final SettingType mType;
	/**
	 * Returned as is by getHardcodedDefaultValue. For map and list defaults this is one mutable
	 * instance, shared by every caller for the life of the process.
	 */
	private final Object mDefaultValue;
	/**
	 * Set only through the fourth constructor argument, and false for every constant that uses the
	 * three-argument form.
	 */
	private final boolean mImmutable;

	/**
	 * Short form for ordinary settings. It delegates with immutable false and no extra groups.
	 */
	ESetting(ESettingGroup group, SettingType type, Object defaultValue)
	{
		// Calling the varargs constructor with no trailing groups makes Java pass a new empty
		// array, so mOtherGroups ends up empty rather than null.
		this(group, type, defaultValue, false);
	}

	/**
	 * Full form. The immutable flag and otherGroups are needed only by constants that are
	 * immutable or belong to more than one group.
	 */
	ESetting(ESettingGroup group, SettingType type, Object defaultValue, boolean immutable, ESettingGroup... otherGroups)
	{
		mGroup = group;
		mType = type;
		mDefaultValue = defaultValue;
		mImmutable = immutable;
		// Keeps the varargs array itself. Java builds a fresh array at each call site, so no two
		// constants share one.
		mOtherGroups = otherGroups;
	}

	/**
	 * Static accessor for SETTINGS_VERSION. The value describes the table as a whole, not any one
	 * constant.
	 */
	public static int getSettingsVersion()
	{
		return SETTINGS_VERSION;
	}

	/** The name under which the setting is stored, provisioned and exported. */
	public String getName()
	{
		// Returns the constant's Java name, so the key equals the identifier exactly; for example,
		// MaxAccounts yields "MaxAccounts". Renaming a constant changes its key, and values kept
		// under the old name are then no longer reached through it.
		return name();
	}

	/**
	 * Returns only the primary group. The extra groups of the seven multi-group constants are
	 * visible through isInGroup alone.
	 */
	public ESettingGroup getGroup()
	{
		return mGroup;
	}

	public boolean isInGroup(ESettingGroup group)
	{
		// For example, Qos has group MediaSettings and extra group GlobalSettings, so
		// isInGroup(MediaSettings) and isInGroup(GlobalSettings) are true and
		// isInGroup(SipSettings) is false. Arrays.asList wraps the array without copying, and each
		// extra-group array above holds at most one element.
		return mGroup == group || Arrays.asList(mOtherGroups).contains(group);
	}

	public SettingType getType()
	{
		return mType;
	}

	public boolean isImmutable()
	{
		// True only for AccSettingsRevision, FeatureAutoBuyBW,
		// MarketLicenseFailuresRecheckInterval, MarketLicenseFailuresTreshold, SettingsRevision
		// and TrialDays, the six constants that pass true.
		return mImmutable;
	}

	public boolean hasHardcodedDefaultValue()
	{
		// Every constant above passes a non-null default, empty maps and lists included, so this
		// is true for all of them. It would be false only for a constant declared with null.
		return mDefaultValue != null;
	}

	public Object getHardcodedDefaultValue()
	{
		// Returns the stored object without copying. A caller that changes a map or list default
		// changes it for every later caller, so copy the value before editing it.
		return mDefaultValue;
	}

	/** Where the setting is stored: the current user's preferences. */
	public SharedPreferencesSettingsPersister getPersister()
	{
		// No constant overrides this, so all settings report the same object,
		// SettingsPersister.DefaultPersister.
		return SettingsPersister.DefaultPersister;
	}

	/**
	 * Builds a default map from alternating keys and values. It runs while the constants are being
	 * constructed, before any static field declared after them is assigned; it reads no static
	 * state, so that order does no harm.
	 */
	private static Map<Object, Object> map(Object... keysAndValues)
	{
		// LinkedHashMap keeps the pairs in written order. If a key repeats, the later value wins
		// but the key stays at its first position.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		// Stops when no value follows a key, so an odd trailing key is dropped: map(a, 1, b) gives
		// {a=1}, because at i = 2 the test 3 < 3 fails. Calling it with no arguments gives an
		// empty map, as NatTravStrategyCustom and GuiVisibilities use.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/**
	 * Builds a default list from its arguments, in order. With no arguments it gives an empty
	 * list.
	 */
	private static List<Object> list(Object... elements)
	{
		// Arrays.asList is a fixed-size view over the varargs array. Copying it into an ArrayList
		// gives each default its own list that can grow and shrink.
		return new ArrayList<Object>(Arrays.asList(elements));
	}
}
