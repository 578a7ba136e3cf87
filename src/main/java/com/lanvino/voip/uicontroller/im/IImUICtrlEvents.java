package com.lanvino.voip.uicontroller.im;

import android.net.Uri;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * IM and SMS actions of the screens. The "last" session is the one the conversation screens show.
 */
public interface IImUICtrlEvents extends IUICtrlEvents {

	enum EImUIState implements IUIStateEnum {
		eIdle
	}

	ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType type);
	ImSession startGroupChatSession(String accountId, String address1, String address2, ImSession.ESessionType type);
	List<ImSession> getAllSessions();
	ImSession getLastIMSession();
	void setLastIMSession(ImSession session);
	ImSession.ESessionType getSessionType();
	void setSessionType(ImSession.ESessionType type);
	void getMessages4Session(ImSession session);
	void markImSessionAsRead(ImSession session);
	void deleteImSession(ImSession session);

	boolean sendMessage(InstantMessage message);
	void resendFailedMessage(InstantMessage message);
	boolean deleteInstantMessage(InstantMessage message);
	/** Typing state in the last session. */
	void sendTypingNotification(boolean typing);
	boolean createMUCRoom(ImSession session);
	boolean sendGcInvite(ImSession session, String address);

	/** Sends the file in the last session. */
	void sendFile(Uri contentUri);
	void acceptFileTransfer(InstantMessage message);
	void cancelFileTransfer(InstantMessage message);

	int getNoOfUnreadMsgs(ImSession.ESessionType type);
	int getNoOfUnreadSessions(ImSession.ESessionType type);
	/** The session of the newest unread message of that type, null when none is unread. */
	ImSession getLastUnreadMessageSession(ImSession.ESessionType type);
	String getLastUnreadMessageDisplayName(ImSession.ESessionType type);
	String getLastUnreadMessageBodyText(ImSession.ESessionType type);
	void playNotificationSound();

	/** Keeps speech recognition results until a screen takes them. */
	void setVoiceInputResult(ArrayList<String> results);
	/** The best result, or null; clear drops it. */
	String getVoiceInputResult(boolean clear);
	boolean isRestoreSmsScreen();
	void setRestoreSmsScreen(boolean restore);
}
