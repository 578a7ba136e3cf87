/*
 * Callbacks that an IM protocol manager makes to report connection changes, arriving messages,
 * send errors, typing, roster changes, presence and vCards. Each method names the account and
 * carries the data of one event, and none returns a value.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;

import java.util.Date;

/**
 * Events of an IM protocol manager (SIP SIMPLE or XMPP); accountId is the account's nickname.
 */
public interface IImManagerObserver
{
	void onConnect(String accountId);

	void onDisconnect(String accountId, int reason);

	/**
	 * The same error arrives both as an int code and as a BriaError object.
	 */
	void onError(String accountId, String remoteAddress, String messageId, int error, BriaError briaError);

	/**
	 * The time stamp comes with the event instead of being the time of delivery to the observer.
	 */
	void onImArrived(String accountId, String remoteAddress, String message, Date timeStamp);

	void onImErrorResponse(String accountId, int status, String remoteAddress, String messageId);

	void onTypingMessage(String accountId, String remoteAddress, int typing);

	void onRemotePartyList(String accountId, XmppBuddy buddy);

	/**
	 * Unlike onRemotePartyList, an added item also carries its roster group and a subscription
	 * code.
	 */
	void onItemAdded(String accountId, XmppBuddy buddy, String group, int subscription);

	void onItemUpdated(String accountId, String remoteAddress, String name, String group, int subscription);

	void onItemSubscribed(String accountId, String remoteAddress);

	void onItemRemoved(String accountId, String remoteAddress);

	void onSubscriptionRequest(String accountId, String remoteAddress, String message);

	/**
	 * status is already a UI EPresenceStatus value rather than an SDK code, and accountType comes
	 * along with it.
	 */
	void onRemotePartyPresenceStatusChanged(String accountId, String remoteAddress, EPresenceStatus status, String statusMessage, EAccountType accountType);

	/**
	 * Reports the local account's own presence in the same form as a remote party's presence.
	 */
	void onSelfPresenceStatusChanged(String accountId, EPresenceStatus status, String statusMessage, EAccountType accountType);

	void onVCard(String accountId, VCard vCard);
}
