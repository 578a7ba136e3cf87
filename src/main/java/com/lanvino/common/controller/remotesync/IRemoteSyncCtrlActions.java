package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

/**
 * Keeps IM conversations of XMPP accounts in step with the remote sync server.
 */
public interface IRemoteSyncCtrlActions {
	boolean isLoggedIn();
	boolean checkSyncAccounts(boolean notifyIfEmpty);
	void fetchConversations(int limit);
	void fetchRangeRevision(ImSession session);
	int getConversationsOffset();
	void setConversationsOffset(int value);
	void syncNewMessage(InstantMessage message);
	void updateImConversation(ImSession imSession);
	void updateMessage(InstantMessage message);
}
