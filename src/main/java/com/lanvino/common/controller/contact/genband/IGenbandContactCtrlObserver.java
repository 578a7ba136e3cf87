/*
 * Callbacks an observer gets when the friends list, its presence or the directory list changes, or
 * a message should be shown.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {

	void onFriendsContactListUpdated();

	void onFriendsContactListPresenceChanged();

	void onDirectoryContactListUpdated();

	void onDisplayMessage(String title, String message);
}
