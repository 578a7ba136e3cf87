/*
 * Forwards the contact screens' network address book actions to the Genband contact controller,
 * whose events interface the constructor takes from the hub once. No observer is attached, so
 * onUiCtrlShutDown has nothing to undo and no callbacks are passed on. getContactByNumber merges
 * the address lookup and the address-and-phone lookup, and isFriendContact builds on it. Adding or
 * changing an entry first goes through checkAccount, which throws GenbandException while the
 * friends are not loaded. Reads by position check the bounds and throw GenbandException instead of
 * an index error.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;
import java.util.List;

/**
 * UI side of the network (Genband) address book; every action goes to the Genband contact
 * controller. An address book change is refused until the friends were loaded from the server.
 */
public class GenbandContactUICtrl extends SpecUICtrl<IUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState>
		implements IGenbandContactUICtrlEvents {

	/**
	 * This is a cached reference taken once at construction.
	 */
	private final IGenbandContactCtrlEvents mGenbandCtrl;

	public GenbandContactUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = EGenbandContactUIState.eDefault;
		mGenbandCtrl = controller.getEvents().getGenbandContactCtrl().getEvents();
	}

	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public List<GenbandContactDataObject> getFriendsList() {
		return mGenbandCtrl.getFriendsList();
	}

	@Override
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList() {
		return mGenbandCtrl.getFriendsIgnoreSearchList();
	}

	@Override
	public GenbandContactDataObject getContactByNickname(String nickname, String account) {
		return mGenbandCtrl.getContactByNickname(nickname, account);
	}

	@Override
	public List<GenbandContactDataObject> getContactByAddress(String address, String account) {
		return mGenbandCtrl.getContactByAddress(address, account);
	}

	@Override
	public List<GenbandContactDataObject> getContactByNumber(String number, String account) {
		// Address matches come first, then phone matches that are not already in the list by
		// equals. For example, if the address lookup gives [A] and the phone lookup gives [A, B],
		// the result is [A, B].
		List<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();
		List<GenbandContactDataObject> byAddress = mGenbandCtrl.getContactByAddress(number, account);
		// A null result from either lookup counts as empty, so the method never returns null.
		if (byAddress != null)
			result.addAll(byAddress);
		List<GenbandContactDataObject> byPhone = mGenbandCtrl.getContactByAddressAndPhone(number, account);
		if (byPhone != null) {
			for (GenbandContactDataObject gdo : byPhone) {
				if (!result.contains(gdo))
					result.add(gdo);
			}
		}
		return result;
	}

	@Override
	public boolean isFriendContact(String number, String account) {
		// A null or empty number gives false without any lookup.
		return !TextUtils.isEmpty(number) && !getContactByNumber(number, account).isEmpty();
	}

	@Override
	public void addAddressBookEntry(GenbandContactDataObject entry) throws GenbandException {
		// The check runs before the controller call, so a refused entry never reaches the service.
		checkAccount(entry);
		mGenbandCtrl.addAddressBookEntry(entry);
	}

	@Override
	public void modifyAddressBookEntryService(String nickname, GenbandContactDataObject entry) throws GenbandException {
		checkAccount(entry);
		mGenbandCtrl.modifyAddressBookEntryService(nickname, entry);
	}

	/** The address book can be changed only once the friends were loaded from the server. */
	private void checkAccount(GenbandContactDataObject entry) throws GenbandException {
		// A null entry is refused with the same message as an address book that is not yet loaded.
		if (entry == null || !mGenbandCtrl.areFriendsLoaded())
			throw new GenbandException("Address book is not available");
	}

	/**
	 * This is never null; it starts empty and setFriendsSearchString keeps it non-null.
	 */
	private String mFriendsSearchString = "";

	@Override
	public String getAndEraseErrorMessage() {
		return mGenbandCtrl.getAndEraseErrorMessage();
	}

	private List<GenbandContactDataObject> friends(boolean showAll) {
		// showAll chooses between the full friends list and the online list; getListSize and
		// getContactItem use the same choice.
		return showAll ? mGenbandCtrl.getFriendsList() : mGenbandCtrl.getFriendsOnlineList();
	}

	@Override
	public int getListSize(boolean showAll) {
		return friends(showAll).size();
	}

	@Override
	public GenbandContactDataObject getContactItem(int position, boolean showAll) throws GenbandException {
		List<GenbandContactDataObject> list = friends(showAll);
		// For example, with 3 friends, positions 0 to 2 are returned, while 3 or -1 throws.
		if (position < 0 || position >= list.size())
			throw new GenbandException("No friend at position " + position);
		return list.get(position);
	}

	@Override
	public int getDirectoryListSize() {
		return mGenbandCtrl.getDirectorySearchList().size();
	}

	@Override
	public GenbandContactDataObject getDirectoryContactItem(int position) throws GenbandException {
		// The size check and the read use the same list object fetched once here.
		List<GenbandContactDataObject> list = mGenbandCtrl.getDirectorySearchList();
		if (position < 0 || position >= list.size())
			throw new GenbandException("No directory contact at position " + position);
		return list.get(position);
	}

	@Override
	public void setDirectorySearchString(String searchString) {
		mGenbandCtrl.setDirectorySearchString(searchString);
	}

	@Override
	public void setFriendsSearchString(String searchString) {
		// A null search string is stored and passed on as an empty string, so
		// getFriendsSearchString never returns null.
		mFriendsSearchString = searchString == null ? "" : searchString;
		mGenbandCtrl.setFriendsSearchString(mFriendsSearchString);
	}

	@Override
	public String getFriendsSearchString() {
		return mFriendsSearchString;
	}

	@Override
	public void reSortFriends() {
		// Nothing to do: the controller returns the friends sorted on every read.
	}

	@Override
	public boolean isFirstLoadingFriends() {
		return mGenbandCtrl.isFirstLoadingFriends();
	}

	@Override
	public void deleteAddressBookEntryService(GenbandContactDataObject entry) {
		mGenbandCtrl.deleteAddressBookEntryService(entry);
	}

	@Override
	public void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType) {
		mGenbandCtrl.setFriendFilterType(filterType);
	}
}
