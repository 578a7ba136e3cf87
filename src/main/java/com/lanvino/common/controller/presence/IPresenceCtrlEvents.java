/*
 * Declares the presence controller's operations in three groups: the user's own presence and its
 * storage in settings, SIP and XMPP subscriptions to buddies by account nickname, and the list of
 * incoming buddy requests with their counts, seen state and bulk or per-request responses.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;

import java.util.List;

/**
 * Actions of the presence controller: the user's own presence, subscriptions to buddies and
 * incoming buddy requests.
 */
public interface IPresenceCtrlEvents {
	Presence getPresence();
	boolean isPresenceChanged();
	void updatePresence(Presence presence, boolean forceUpdate);
	Presence getPresenceFromSettings(Presence.EPresenceStatus aDefault);
	void savePresenceToSettings(Presence aPresence);
	/** Ends the account's subscriptions and publications before it is disabled. */
	void accountIsBeingDisabled(Account aAccount);

	/**
	 * Accounts are named by nickname, the same value Presence.getAccountId holds, so results can
	 * be matched with Presence.isPresenceEqual.
	 */
	boolean sipSubscribe(String accountNickname, String remoteAddress);
	boolean sipUnsubscribe(String accountNickname, String remoteAddress);
	boolean xmppSubscribe(String accountNickname, String jid, String displayName, String message);
	boolean xmppUnsubscribe(String accountNickname, String jid);

	List<BuddyRequest> getBuddyRequestsList();
	/**
	 * Same list, narrowed to requests of the given type.
	 */
	List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType aRequesType);
	int getBuddyRequestsCount();
	int getNewRequestsCount();
	void setAllBuddyRequestsSeen();
	void removeRequestFromList(BuddyRequest aRequest);
	void addNewBuddyRequest(BuddyRequest aRequest, boolean aNotify);
	void acceptAllBuddyRequests();
	void declineAllBuddyRequests();
	ISimpleDataProvider<IBuddyRequest> getDataProvider();
	/**
	 * Genband and XMPP requests each take their own response type.
	 */
	void handleGenbandResponse(BuddyRequest aRequest, IBuddyRequest.EGenbandResponseType aResponseType);
	void handleXmppResponse(BuddyRequest aRequest, IBuddyRequest.EXmppResponseType aResponseType);
}
