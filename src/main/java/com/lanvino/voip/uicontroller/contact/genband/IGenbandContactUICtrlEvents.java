package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {

	enum EGenbandContactUIState implements IUIStateEnum {
		eDefault
	}

	List<GenbandContactDataObject> getFriendsList();

	List<GenbandContactDataObject> getFriendsIgnoreSearchList();

	GenbandContactDataObject getContactByNickname(String nickname, String account);

	/** The friend whose nickname is key (the key a call log entry keeps), or null. */
	default GenbandContactDataObject getContact(String key, String account) throws GenbandException {
		return getContactByNickname(key, account);
	}

	List<GenbandContactDataObject> getContactByAddress(String address, String account);

	/** The friends on the account that have this number as address or phone number. */
	List<GenbandContactDataObject> getContactByNumber(String number, String account);

	/** True when the number is a friend on the account. */
	boolean isFriendContact(String number, String account);

	void addAddressBookEntry(GenbandContactDataObject entry) throws GenbandException;

	void modifyAddressBookEntryService(String nickname, GenbandContactDataObject entry) throws GenbandException;
	/** The error of the address book service not yet read, or null. */
	String getAndEraseErrorMessage();
	/** The number of friends: all of them, or only those online. */
	int getListSize(boolean showAll) throws GenbandException;
	GenbandContactDataObject getContactItem(int position, boolean showAll) throws GenbandException;
	int getDirectoryListSize() throws GenbandException;
	GenbandContactDataObject getDirectoryContactItem(int position) throws GenbandException;
	void setDirectorySearchString(String searchString);
	void setFriendsSearchString(String searchString);
	String getFriendsSearchString();
	/** The friends are sorted by name; the lists are sorted on every read. */
	void reSortFriends();
	boolean isFirstLoadingFriends();
	void deleteAddressBookEntryService(GenbandContactDataObject entry);
	void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType);

	/** Community find is not part of this controller (see GenbandContactCtrl.isCommunityNumber): it never collects. */
	default IGenbandContactUICtrlObserver.ECommunityFindStatus getCommunityFindStatus() {
		return IGenbandContactUICtrlObserver.ECommunityFindStatus.eIdle;
	}

	/** @return false: community find cannot be started, see getCommunityFindStatus() */
	default boolean startCommunityFind() {
		return false;
	}

	/** @return false: community find never runs, see getCommunityFindStatus() */
	default boolean stopCommunityFind() {
		return false;
	}
}
