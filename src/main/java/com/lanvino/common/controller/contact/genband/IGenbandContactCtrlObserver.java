package com.lanvino.common.controller.contact.genband;

public interface IGenbandContactCtrlObserver {

	void onFriendsContactListUpdated();

	void onFriendsContactListPresenceChanged();

	void onDirectoryContactListUpdated();

	void onDisplayMessage(String title, String message);
}
