package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.rendator.sdk.SipAccount;

import java.util.ArrayList;
import java.util.List;

public interface IGenbandContactCtrlEvents {

	enum EFriendFilterType {
		ALL,
		ONLINE,
		REQUESTS
	}

	ArrayList<GenbandContactDataObject> getContactByAddress(String primaryContact, String accNickName);

	ArrayList<GenbandContactDataObject> getContactByAddressAndPhone(String phone, String accNickName);

	GenbandContactDataObject getContactByNickname(String contactNick, String accNickName);

	List<GenbandContactDataObject> getFriendsList();

	List<GenbandContactDataObject> getFriendsIgnoreSearchList();

	List<GenbandContactDataObject> getFriendsOnlineList();

	List<GenbandContactDataObject> getDirectorySearchList();

	IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider();

	IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider();

	void setFriendsSearchString(String searchString);

	void setFriendFilterType(EFriendFilterType filterType);

	EFriendFilterType getFriendFilterType();

	boolean areFriendsLoaded();

	boolean isFirstLoadingFriends();

	void setDirectorySearchString(String dirSearchString);

	boolean isDirectorySearchInProgress();

	void addAddressBookEntry(GenbandContactDataObject genbandContactDataObject);

	int addAuthorizedUser(String user);

	void addBannedUser(String user);

	void addPoliteBlockedUser(String user);

	void deleteAddressBookEntryService(GenbandContactDataObject gContactDo);

	void modifyAddressBookEntryService(String nickName, GenbandContactDataObject gContactDo);

	boolean getAllFriendsUnsubscribedInBackground();

	String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject gcontact);

	void setGenbandSubscription(SipAccount sipAcc, Account acc);

	void subscribeFriendList();

	void unsubscribeFriendList(boolean background);

	String getAndEraseErrorMessage();

	void reloadBuddyList();
}
