/*
 * Lists the per-account settings. Each constant carries its value type, the default a new account
 * starts with, and an immutable flag. The two-argument constructor leaves the flag false, so only
 * Id, the one constant built with the three-argument form, is immutable. getName returns the
 * constant name itself, so renaming a constant changes its name string. The table revision is
 * exposed through getAccSettingsVersion.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SettingType;

import java.util.EnumMap;

/**
 * The settings of one account, each with its value type and the default a new account gets. Id
 * is immutable: only the accounts store assigns it.
 */
public enum EAccSetting
{
	/**
	 * String settings default to the empty string, never null; the only exception is XmppResource,
	 * which starts as "Softphone".
	 */
	AccountName(SettingType.STR, ""),
	Allow3gCallAcc(SettingType.BOOL, false),
	AllowIncomingCalls(SettingType.BOOL, true),
	AllowVoipCallsAcc(SettingType.BOOL, false),
	AlwaysOfferVideo(SettingType.BOOL, false),
	AuthName(SettingType.STR, ""),
	AutoSendVideo(SettingType.BOOL, false),
	AutoSpeakerOn(SettingType.BOOL, false),
	BwPassword(SettingType.STR, ""),
	BwUserName(SettingType.STR, ""),
	CallNumberDisplayBlocking(SettingType.BOOL, false),
	ConnectionReuseMobile(SettingType.BOOL, false),
	ConnectionReuseWifi(SettingType.BOOL, false),
	CustomDns1(SettingType.STR, ""),
	CustomDns2(SettingType.STR, ""),
	CustomDns3(SettingType.STR, ""),
	CustomDns4(SettingType.STR, ""),
	/**
	 * Each of the eight dial plans maps dial plan elements to strings and starts empty. The
	 * default is a single EnumMap created once when the enum is initialized.
	 */
	DialPlan1(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan2(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan3(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan4(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan5(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan6(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan7(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DialPlan8(SettingType.ofMap(SettingType.enumType(EDialPlanElem.class), SettingType.str()), new EnumMap<EDialPlanElem, String>(EDialPlanElem.class)),
	DisplayName(SettingType.STR, ""),
	Domain(SettingType.STR, ""),
	/**
	 * Enum-typed settings are built with ofEnum and default to one constant of that enum, e.g.
	 * DtmfType to RFC.
	 */
	DtmfType(SettingType.ofEnum(EDtmfType.class), EDtmfType.RFC),
	EnableIMS(SettingType.BOOL, false),
	EnablePRACK(SettingType.BOOL, false),
	/**
	 * Of all the boolean settings, only AllowIncomingCalls, Enabled and VerifyTlsCert default to
	 * true.
	 */
	Enabled(SettingType.BOOL, true),
	EnabledBefore(SettingType.BOOL, false),
	EncryptAudio(SettingType.ofEnum(EEncryptAudio.class), EEncryptAudio.Never),
	GenbandAccCCCDEnable(SettingType.BOOL, false),
	GenbandAccClidRestrictCode(SettingType.STR, ""),
	GenbandAccDisableCallTransfer(SettingType.BOOL, false),
	GenbandAccDisableChangeMyStatus(SettingType.BOOL, false),
	GenbandAccEnableCMCS(SettingType.BOOL, false),
	GenbandAccEnableCMNone(SettingType.BOOL, false),
	GenbandAccEnableCMPromptMe(SettingType.BOOL, false),
	GenbandAccEnableCMVoIP(SettingType.BOOL, false),
	GenbandAccEnableCallBlocking(SettingType.BOOL, false),
	GenbandAccEnableCallGrabber(SettingType.BOOL, false),
	GenbandAccEnableClickToCall(SettingType.BOOL, false),
	GenbandAccEnableGlobalDirectorySearch(SettingType.BOOL, false),
	GenbandAccEnableMeetMeConference(SettingType.BOOL, false),
	GenbandAccEnablePersonalAddressBook(SettingType.BOOL, false),
	GenbandAccEnablePresenceWatcher(SettingType.BOOL, false),
	GenbandAccEnablePushToCell(SettingType.BOOL, false),
	GenbandAccEnableSingleStageDialing(SettingType.BOOL, false),
	GenbandAccEnableWifiCM(SettingType.BOOL, false),
	GenbandAccGrabCallEnabled(SettingType.BOOL, false),
	GenbandAccGrabCallSipUri(SettingType.STR, ""),
	GenbandAccGrabberCSNumber(SettingType.STR, ""),
	GenbandAccIgnoreSopiCertVerify(SettingType.BOOL, false),
	GenbandAccIgnoreWamCertVerify(SettingType.BOOL, false),
	GenbandAccImrnRealm(SettingType.STR, ""),
	GenbandAccMeetMeAccessCode(SettingType.STR, ""),
	GenbandAccMeetMeConferenceSipUri(SettingType.STR, ""),
	GenbandAccPresentAllInCalls(SettingType.BOOL, false),
	GenbandAccSopiServer(SettingType.STR, ""),
	GenbandAccWamUrl(SettingType.STR, ""),
	/**
	 * These mode settings are plain integers defaulting to 0; this table gives no meaning to their
	 * values.
	 */
	GenbandAccWifiCallingMode(SettingType.INT, 0),
	GenbandIMMessageMode(SettingType.INT, 0),
	GenbandMobileDataCallingMode(SettingType.INT, 0),
	GenbandMobileDn(SettingType.STR, ""),
	GenbandPresenceListUri(SettingType.STR, ""),
	GenbandPresenceMode(SettingType.INT, 0),
	GlobalIP(SettingType.BOOL, false),
	GlobalIP3G(SettingType.BOOL, false),
	HandOffMethod(SettingType.STR, ""),
	HandOffNumber(SettingType.STR, ""),
	HandleAutoAnswer(SettingType.BOOL, false),
	/**
	 * A new account starts with -1 here. The third argument makes Id the one immutable setting.
	 */
	Id(SettingType.INT, -1, true),
	IsIMPresence(SettingType.BOOL, false),
	IsPresenceAgent(SettingType.BOOL, false),
	IsPushActive(SettingType.BOOL, false),
	IsRegevent(SettingType.BOOL, false),
	IsSMS(SettingType.BOOL, false),
	KeepAlive3G(SettingType.INT, 30),
	KeepAliveWifi(SettingType.INT, 30),
	MwiSubscription(SettingType.BOOL, false),
	MwiWaitingMsg(SettingType.STR, ""),
	NatTraversalStrategy(SettingType.ofEnum(ENatTravStrategy.class), ENatTravStrategy.Default),
	NewVMCount(SettingType.INT, 0),
	Nickname(SettingType.STR, ""),
	OutProxy(SettingType.STR, ""),
	PassiveSessionTimer(SettingType.BOOL, false),
	Password(SettingType.STR, ""),
	Points(SettingType.STR, ""),
	PreferredNetworkInterfaceType(SettingType.ofEnum(ENetworkInterfaceType.class), ENetworkInterfaceType.Default),
	PublishRefresh(SettingType.INT, 3600),
	PullCallEnabled(SettingType.BOOL, false),
	RPortMobile(SettingType.BOOL, false),
	RPortWifi(SettingType.BOOL, false),
	RegInterval(SettingType.INT, 3600),
	RegIntervalMobile(SettingType.INT, 3600),
	/**
	 * Defaults off. RemoteSyncUtil syncs an account only when this is on, the account's Type is
	 * Xmpp and the remote sync feature setting is on.
	 */
	RemoteSyncEnabled(SettingType.BOOL, false),
	RemoteSyncPassword(SettingType.STR, ""),
	RemoteSyncServer(SettingType.STR, ""),
	SavedVMCount(SettingType.INT, 0),
	SeenRegistered(SettingType.BOOL, false),
	SingleReg(SettingType.BOOL, false),
	SipTransport(SettingType.ofEnum(ESipTransportType.class), ESipTransportType.UDP),
	SplitSMS(SettingType.BOOL, false),
	StunTurnSrv(SettingType.STR, ""),
	SubscribeRefresh(SettingType.INT, 3600),
	TemplateType(SettingType.ofEnum(EAccTemplateType.class), EAccTemplateType.Generic),
	TscfMediaRedundancyFactorAcc(SettingType.INT, 0),
	TscfMediaTransportAcc(SettingType.ofEnum(ETscfSocketTransportType.class), ETscfSocketTransportType.Udp),
	TscfMediaUseBalancingAcc(SettingType.BOOL, false),
	TscfUseNagleAcc(SettingType.BOOL, false),
	TsmSrvAcc(SettingType.STR, ""),
	TsmTransportAcc(SettingType.ofEnum(ETsmTransportType.class), ETsmTransportType.Udp),
	/**
	 * Defaults to Sip, so a new account is not eligible for remote sync until its type is changed
	 * to Xmpp.
	 */
	Type(SettingType.ofEnum(EAccountType.class), EAccountType.Sip),
	UseDnsSrv(SettingType.BOOL, false),
	UseIceMobile(SettingType.BOOL, false),
	UseIceWifi(SettingType.BOOL, false),
	UsePushNotifications(SettingType.BOOL, false),
	UseStunMobile(SettingType.BOOL, false),
	UseStunSipMobile(SettingType.BOOL, false),
	UseStunSipWifi(SettingType.BOOL, false),
	UseStunWifi(SettingType.BOOL, false),
	UseTsmAcc(SettingType.BOOL, false),
	UseTurnMobile(SettingType.BOOL, false),
	UseTurnWifi(SettingType.BOOL, false),
	UserName(SettingType.STR, ""),
	VMNumber(SettingType.STR, ""),
	VerifyTlsCert(SettingType.BOOL, true),
	VideoEnabled(SettingType.BOOL, false),
	XmppKeepAliveUsePing(SettingType.BOOL, false),
	XmppKeepalive(SettingType.INT, 30),
	XmppPriority(SettingType.INT, 0),
	XmppResource(SettingType.STR, "Softphone");

	/** Revision of this account settings table; SettingsUpgradeManager upgrades stored accounts to it. */
	private static final int ACC_SETTINGS_VERSION = 1;

	private final SettingType mType;
	/**
	 * May be null in principle, which hasHardcodedDefaultValue reports, but every constant here
	 * passes a non-null default.
	 */
	private final Object mDefaultValue;
	private final boolean mImmutable;

	/**
	 * Used by every constant except Id; it delegates with the immutable flag set to false.
	 */
	EAccSetting(SettingType type, Object defaultValue)
	{
		this(type, defaultValue, false);
	}

	EAccSetting(SettingType type, Object defaultValue, boolean immutable)
	{
		mType = type;
		mDefaultValue = defaultValue;
		mImmutable = immutable;
	}

	/**
	 * Static, so there is one version for the whole table, not one per constant.
	 */
	public static int getAccSettingsVersion()
	{
		return ACC_SETTINGS_VERSION;
	}

	public String getName()
	{
		return name();
	}

	public SettingType getType()
	{
		return mType;
	}

	public boolean isImmutable()
	{
		return mImmutable;
	}

	/**
	 * True for every constant declared here, since each passes a non-null default.
	 */
	public boolean hasHardcodedDefaultValue()
	{
		return mDefaultValue != null;
	}

	public Object getHardcodedDefaultValue()
	{
		// Returns the stored object itself; for a DialPlan setting that is the one EnumMap created
		// at enum initialization.
		return mDefaultValue;
	}
}
