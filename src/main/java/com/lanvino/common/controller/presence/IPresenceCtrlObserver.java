package com.lanvino.common.controller.presence;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPresenceCtrlObserver extends IRealCtrlObserver {
	/** The user's own presence changed. */
	void onPresenceUpdate(Presence presence);
	/** A buddy's presence changed; accountId is the account nickname. */
	void onRemoteEndPresenceChanged(String accountId, String remoteAddress, Presence.EPresenceStatus status, String note);
	void onBuddyRequestNumberChanged(int newRequestsCount, int totalRequestsCount);
	void onSubscriptionRequest();
}
