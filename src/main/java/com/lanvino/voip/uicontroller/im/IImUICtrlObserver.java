package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IImUICtrlObserver extends IUICtrlObserver {
	/** Sessions were added or deleted, or messages of a session changed. */
	void onImSessionListChanged();
	void onUnreadMessageNumberUpdated(int unreadMessages);
	void onUserTyping(ImSession session);
	void onMUCRoomActivated(ImSession session);
	void onImSyncLoadingComplete();
	void onImUIShutdown();
}
