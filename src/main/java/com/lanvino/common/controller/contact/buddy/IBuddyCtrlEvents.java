package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;

import java.util.List;

public interface IBuddyCtrlEvents {

	enum EBuddyFilterType {
		ALL,
		ONLINE,
		REQUESTS
	}

	List<Buddy> getListOfBuddies();

	/** The buddy with this IM address on this account; any account when account is null. */
	Buddy getBuddy(String address, String account);

	boolean addNewBuddyWithName(String account, String address, int contactId, String displayName, String group, EAccountType type);

	boolean addNewBuddyWithName(String account, String address, int contactId, String firstName, String lastName, String group, EAccountType type);

	void removeBuddy(String account, String address);

	/** Removes the buddy; its presence subscription is ended only when unsubscribe is set. */
	void removeBuddy(String account, String address, boolean unsubscribe);

	EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(EBuddyFilterType filterType);

	IFilterableSimpleDataProvider<Buddy> getDataProvider();

	boolean isBuddyLoadingInProgress();

	void acknowledgeSubscriptionRequest(BuddyRequest request, IBuddyRequest.EXmppResponseType response);
}
