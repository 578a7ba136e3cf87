package com.lanvino.common.controller.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImCtrlObserver extends IRealCtrlObserver {
	/** Sessions were added or deleted, or messages of a session changed. */
	void onImSessionListChanged();
	/** A message arrived and was stored in its session. */
	void onMessageReceived(InstantMessage message);
	/** The room of a group chat was made; pending invites and message have been sent. */
	void onMUCRoomActivated(ImSession session);
	/** The remote party started or stopped typing (see ImSession.isUserTyping). */
	void onUserTyping(ImSession session);
	/** Messages fetched from the remote sync server were stored. */
	void onImSyncLoadingComplete();
}
