package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.observers.ICallStateObserver;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Video;

import java.util.Locale;

/**
 * Maps SDK values (ints and codec names) to the app's enums and back. The SDK account status
 * values are defined here once; 7 is left out, since CallManager treats an account status of 7 as
 * one that must not get call listeners.
 */
public final class TypeMapping {

	/**
	 * AccountStatusChangedEvent.getAccountStatus() values.
	 */
	public static final int SDK_ACCOUNT_STATUS_REGISTERED = 1;
	public static final int SDK_ACCOUNT_STATUS_FAILURE = 2;
	public static final int SDK_ACCOUNT_STATUS_UNREGISTERED = 3;
	public static final int SDK_ACCOUNT_STATUS_REGISTERING = 4;
	public static final int SDK_ACCOUNT_STATUS_UNREGISTERING = 5;

	/**
	 * Conversation states of ConversationStateChangedEvent / ConversationState.
	 */
	public static final int SDK_CONVERSATION_STATE_NONE = 1000;
	public static final int SDK_CONVERSATION_STATE_LOCAL_ORIGINATED = 1010;
	public static final int SDK_CONVERSATION_STATE_EARLY = 1020;
	public static final int SDK_CONVERSATION_STATE_INCOMING = 1030;
	public static final int SDK_CONVERSATION_STATE_CONNECTED = 1040;
	public static final int SDK_CONVERSATION_STATE_ENDED = 1050;

	/**
	 * Canned presence values of the SDK presence module, in the order of the table below.
	 */
	private static final Presence.EPresenceStatus[] CANNED_PRESENCE = {
		Presence.EPresenceStatus.eUnknown,
		Presence.EPresenceStatus.eAvailable,
		Presence.EPresenceStatus.eConnected,
		Presence.EPresenceStatus.eAway,
		Presence.EPresenceStatus.eBusy,
		Presence.EPresenceStatus.eDoNotDisturb,
		Presence.EPresenceStatus.eOnThePhone,
		Presence.EPresenceStatus.eOffline,
		Presence.EPresenceStatus.eAppearOffline,
		Presence.EPresenceStatus.eBeRightBack,
		Presence.EPresenceStatus.eOutToLunch,
		Presence.EPresenceStatus.eOnVacation,
		Presence.EPresenceStatus.eOnHoliday,
		Presence.EPresenceStatus.ePendingAuthorization,
		Presence.EPresenceStatus.eOther
	};

	private TypeMapping() {
	}

	public static ECodecType mapCodecType(Audio.AudioCodecInfo info) {
		return mapCodecName(info.getCodecName());
	}

	public static ECodecType mapCodecType(Video.VideoCodecInfo info) {
		return mapCodecName(info.getCodecName());
	}

	/**
	 * PCMU and PCMA are G.711 u-law and a-law; other names match the codec's enum name once case
	 * and punctuation are ignored (e.g. "AMR-WB" is AMRWB, "iLBC" is ILBC). Unknown names give null.
	 */
	static ECodecType mapCodecName(String name) {
		if (name == null)
			return null;
		String n = name.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
		if (n.equals("PCMU"))
			return ECodecType.G711u;
		if (n.equals("PCMA"))
			return ECodecType.G711a;
		for (ECodecType c : ECodecType.values()) {
			if (c.name().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US).equals(n))
				return c;
		}
		return null;
	}

	public static ICallStateObserver.ECallStates mapCallState(int conversationState) {
		switch (conversationState) {
		case SDK_CONVERSATION_STATE_LOCAL_ORIGINATED:
			return ICallStateObserver.ECallStates.STATE_CALLING;
		case SDK_CONVERSATION_STATE_EARLY:
			return ICallStateObserver.ECallStates.STATE_EARLY;
		case SDK_CONVERSATION_STATE_INCOMING:
			return ICallStateObserver.ECallStates.STATE_INCOMING;
		case SDK_CONVERSATION_STATE_CONNECTED:
			return ICallStateObserver.ECallStates.STATE_CONFIRMED;
		case SDK_CONVERSATION_STATE_ENDED:
			return ICallStateObserver.ECallStates.STATE_DISCONNECTED;
		default:
			return ICallStateObserver.ECallStates.STATE_NULL;
		}
	}

	/**
	 * The app's account status for an SDK account status; null for a status the app does not
	 * show (unregistering).
	 */
	public static EAccountStatus mapAccountStatus(int sdkAccountStatus) {
		switch (sdkAccountStatus) {
		case SDK_ACCOUNT_STATUS_REGISTERED:
			return EAccountStatus.Registered;
		case SDK_ACCOUNT_STATUS_FAILURE:
			return EAccountStatus.RegistrationFailed;
		case SDK_ACCOUNT_STATUS_UNREGISTERED:
			return EAccountStatus.Unregistered;
		case SDK_ACCOUNT_STATUS_REGISTERING:
			return EAccountStatus.TryingToRegister;
		default:
			return null;
		}
	}

	public static int mapPresenceStatus(Presence.EPresenceStatus status) {
		for (int i = 0; i < CANNED_PRESENCE.length; i++) {
			if (CANNED_PRESENCE[i] == status)
				return i;
		}
		return 0;
	}

	public static Presence.EPresenceStatus mapCannedStatus(int cannedStatus) {
		if (cannedStatus < 0 || cannedStatus >= CANNED_PRESENCE.length)
			return Presence.EPresenceStatus.eUnknown;
		return CANNED_PRESENCE[cannedStatus];
	}
}
