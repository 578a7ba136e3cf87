package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for instant messaging and presence (IMPS): address forms, feature checks and the
 * mapping of XMPP presence values.
 */
public class ImpsUtils {

	public enum EImErrorType {
		eNoError,
		eSendFailed,
		eNotFound,
		eNotImplemented
	}

	// XMPP presence types as the SDK reports them per resource.
	private static final int XMPP_PRESENCE_AVAILABLE = 0;
	private static final int XMPP_PRESENCE_CHAT = 1;
	private static final int XMPP_PRESENCE_AWAY = 2;
	private static final int XMPP_PRESENCE_EXTENDED_AWAY = 3;
	private static final int XMPP_PRESENCE_DND = 4;

	/** One roster per XMPP account, keyed by account nickname. */
	private static final Map<String, XmppRoster> sRosters = new HashMap<String, XmppRoster>();

	private ImpsUtils() {}

	/** The IM presence setting is on. */
	public static boolean isImpsEnabled() {
		return Controllers.get().settings.getBool(ESetting.ImPresence);
	}

	/** The IMPS feature is part of this build. */
	public static boolean isImpsFeatureEnabled() {
		return Controllers.get().settings.checkAppFeature(ESetting.FeatureImps);
	}

	/** IM and presence are on for this account. */
	public static boolean isImpsEnabled(Account account) {
		return account != null && account.getBool(EAccSetting.IsIMPresence) && isImpsEnabled();
	}

	/** user@domain of the account. */
	public static String getAddressWithDomain(Account account) {
		if (account == null)
			return "";
		return account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain);
	}

	/** Drops a "sip:" or "sips:" scheme. */
	public static String unSipAddress(String address) {
		if (address == null)
			return null;
		if (address.startsWith("sip:"))
			return address.substring(4);
		if (address.startsWith("sips:"))
			return address.substring(5);
		return address;
	}

	public static String toSipAddress(String address) {
		if (TextUtils.isEmpty(address) || address.startsWith("sip:") || address.startsWith("sips:"))
			return address;
		return "sip:" + address;
	}

	/** The bare address of an XMPP roster address: no "xmpp:" scheme, no "/resource". */
	public static String getRemoteAddress(String rosterAddress) {
		if (rosterAddress == null)
			return null;
		String address = rosterAddress.startsWith("xmpp:") ? rosterAddress.substring(5) : rosterAddress;
		int slash = address.indexOf('/');
		return slash >= 0 ? address.substring(0, slash) : address;
	}

	/** The user part: everything before the first "@". */
	public static String removeDomainFromAddress(String address) {
		if (address == null)
			return null;
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(0, at) : address;
	}

	/** "host:5222" gives "host". */
	public static String removePortFromDomain(String domain) {
		if (domain == null)
			return null;
		int colon = domain.lastIndexOf(':');
		return colon >= 0 ? domain.substring(0, colon) : domain;
	}

	/** The multi-user chat service of an XMPP domain, null without a domain. */
	public static String getGroupChatServer(String domain) {
		if (TextUtils.isEmpty(domain))
			return null;
		return "conference." + removePortFromDomain(domain);
	}

	/** Key of a conversation: account, type and remote address (or group chat room). */
	public static String getImSessionKey(ImSession session) {
		String remote = session.getMUCRoom() != null ? session.getMUCRoom() : session.getRemoteAddress();
		return session.getAccountId() + "|" + session.getSessionType() + "|" + remote;
	}

	/** The roster of an XMPP account, made on first use; null when the account has no XMPP stack. */
	public static synchronized XmppRoster getXmppRoster(String accountNickname) {
		XmppRoster roster = sRosters.get(accountNickname);
		if (roster == null) {
			XmppAccount xmppAccount = SipStackManager.getInstance().getRegistrationManager().getXmppAccount(accountNickname);
			if (xmppAccount == null)
				return null;
			roster = XmppApiRoster.get(xmppAccount).createRoster();
			sRosters.put(accountNickname, roster);
		}
		return roster;
	}

	/**
	 * Status of one XMPP resource, from its presence type; the user activity types do not change
	 * it.
	 */
	public static Presence.EPresenceStatus getXmppUIPresenceStatusFromJni(int presenceType, int generalActivity, int specificActivity) {
		switch (presenceType) {
		case XMPP_PRESENCE_AVAILABLE:
		case XMPP_PRESENCE_CHAT:
			return Presence.EPresenceStatus.eAvailable;
		case XMPP_PRESENCE_AWAY:
			return Presence.EPresenceStatus.eAway;
		case XMPP_PRESENCE_EXTENDED_AWAY:
			return Presence.EPresenceStatus.eBeRightBack;
		case XMPP_PRESENCE_DND:
			return Presence.EPresenceStatus.eDoNotDisturb;
		default:
			return Presence.EPresenceStatus.eOffline;
		}
	}

	/** Canned presence values are shared by the SIP and XMPP parts of the SDK. */
	public static Presence.EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int cannedStatus) {
		return TypeMapping.mapCannedStatus(cannedStatus);
	}

	public static int getXmppSDKCannedPresenceFromUiPresence(Presence.EPresenceStatus status) {
		return TypeMapping.mapPresenceStatus(status);
	}

	/**
	 * Weight used to pick one status among a buddy's resources; the most reachable wins.
	 */
	public static int getAggregationPriority(Presence.EPresenceStatus status) {
		switch (status) {
		case eAvailable:
		case eConnected:
			return 6;
		case eOnThePhone:
		case eBusy:
			return 5;
		case eDoNotDisturb:
			return 4;
		case eAway:
		case eBeRightBack:
		case eOutToLunch:
			return 3;
		case eOnVacation:
		case eOnHoliday:
		case eOther:
			return 2;
		case ePendingAuthorization:
			return 1;
		default:
			return 0;
		}
	}
}
