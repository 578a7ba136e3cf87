package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.presence.Presence;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions of the IM controller: sessions, messages, group chats and remote sync updates. Sessions
 * and messages are kept in the IM database.
 */
public interface IImCtrlEvents {

	/** An address split into user and domain; a "sip:" or "xmpp:" scheme is dropped. */
	class SplittedAddress {
		public String User;
		public String Domain;

		public SplittedAddress(String address) {
			String a = ImpsUtils.unSipAddress(address);
			if (a != null && a.startsWith("xmpp:"))
				a = a.substring(5);
			int at = a == null ? -1 : a.indexOf('@');
			User = at >= 0 ? a.substring(0, at) : a;
			Domain = at >= 0 ? a.substring(at + 1) : null;
		}

		public boolean hasDomain() {
			return !TextUtils.isEmpty(Domain);
		}
	}

	/** The session with that party, made (and stored) if there is none; a deleted one is restored. */
	ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType type);
	/** The session with that party or room, deleted or not; made if there is none. */
	ImSession getOrCreateImSesion(String accountId, String remoteAddress, String mucRoom, String nickname, Presence presence,
			ImSession.ESessionType type, boolean groupChat, boolean notify, List<String> participants);
	/** A new group chat with two participants; its room is made by createMUCRoom. */
	ImSession startGroupChatSession(String accountId, String address1, String address2, ImSession.ESessionType type);
	List<ImSession> getAllSessions();
	void deleteImSession(ImSession session);
	void markImSessionAsRead(ImSession session);
	/** Loads the stored messages of the session into it, once. */
	void getMessages4Session(ImSession session);

	boolean sendMessage(InstantMessage message);
	void resendFailedMessage(InstantMessage message);
	/** Stores a message that came from the remote party. */
	InstantMessage receiveMessage(String accountId, String remoteAddress, ImSession.ESessionType type, String text);
	boolean deleteInstantMessage(InstantMessage message);
	void sendTypingNotification(ImSession session, boolean typing);

	boolean createMUCRoom(ImSession session);
	boolean sendGcInvite(ImSession session, String address);

	InstantMessage sendFile(ImSession session, String filePath);
	void acceptFileTransfer(InstantMessage message);
	void cancelFileTransfer(InstantMessage message);

	/** Buddies were added, deleted or changed (any list may be null); their sessions show the new names. */
	void buddiesUpdated(ArrayList<Buddy> added, ArrayList<Buddy> deleted, ArrayList<Buddy> changed);

	int getNoOfUnreadMsgs(ImSession.ESessionType type);
	int getNoOfUnreadSessions(ImSession.ESessionType type);

	// remote sync
	void updateImSessionData(ImSession session, boolean isRead, boolean isDeleted, long upToTime);
	void updateImSessionsData(ArrayList<InstantMessage> latestMessages, ArrayList<Integer> unreadCounts, boolean firstFetch);
	void updateMessageData(InstantMessage message);
	void updateMessageData(String externalId, boolean isRead, boolean isDeleted, long timeCreated);
	void updateMessagesData(ArrayList<InstantMessage> messages);
	void updateMsgServerAndRevIds(String externalId, long serverId, long revision);
}
