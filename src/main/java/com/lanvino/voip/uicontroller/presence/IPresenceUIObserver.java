package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPresenceUIObserver extends IUICtrlObserver {
	/** The user's own presence changed. */
	void onPresenceUpdate(Presence presence);
	/** A buddy's presence changed; accountId is the account nickname. */
	void onRemoteEndPresenceChanged(String accountId, String remoteAddress, Presence.EPresenceStatus status, String note);
	void onBuddyRequestNumberChanged(int newRequestsCount, int totalRequestsCount);
}
