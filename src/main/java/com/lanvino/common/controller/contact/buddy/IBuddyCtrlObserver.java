/*
 * Callbacks of BuddyController: list and view changes, one presence change per buddy, the previous
 * filter after a switch, and request counts.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {

	void onBuddyListUpdated();

	void onBuddyPresenceChanged(Presence presence);

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType oldFilterType);

	void onBuddyRequestNumberChanged(int newRequests, int allRequests);
}
