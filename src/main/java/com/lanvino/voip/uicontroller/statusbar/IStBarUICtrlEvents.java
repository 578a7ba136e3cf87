/*
 * Declares the status bar UI controller's contract: its login, connection and missed-call states,
 * the three bar contexts, and methods to update or cancel notifications and to post status, urgent
 * and error messages.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.EBriaTab;

public interface IStBarUICtrlEvents extends IUICtrlEvents{

    //******************************************************************************************************
    // STATES OF STATUS BAR UI CONTROLLER
    //******************************************************************************************************

    public static enum EStBarUIState implements IUIStateEnum {
        LOGGED_OUT, DATA_CONNECTION_LOST,
        LOGGING_IN, LOGGED_IN, LOGGING_OUT, DATA_CONNECTION_REACHED,
        CALL_MISSED;
    }
    
    /**
     * Chooses which bar updateStatusBar acts on: phone, voicemail or IM.
     */
    public enum EStatusBarContext {
        PHONE_STATUS_BAR, VOICEMAIL_STATUS_BAR, IM_STATUS_BAR
    }

    /**
     * The args array is untyped, and this interface does not fix its layout for any context.
     */
    void updateStatusBar(EStatusBarContext context, Object[] args);
    
    void cancelBuddyRequestNotification();
    void cancelEventNotification();
    void cancelVoiceMailNotification();
    void cancelMissedCallNotification();
    /**
     * n is passed together with the session type, so unread counts can be reported separately for
     * each kind of IM session.
     */
    void updateUnreadMessagesNotification(int n, ImSession.ESessionType type);
    void updateBuddyRequestNotification();
    void updateMissedCallNotification();
    void resetNotifications();
    void setText(String a_text);
    /**
     * A second form of setText that also takes an integer offset.
     */
    void setText(String a_text, int offset);
    
    // Convenience Notification Method
    void sendSystemStatusBarNotification(int anId, EBriaTab briaTab, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, boolean a_ongoing);
    
    void sendNewMsg(StatusMessage msg);
    /**
     * The urgent, status and error senders differ only in the kind of message; each takes a
     * category.
     */
    void sendNewUrgentMsg(String msg,  StatusMessage.EStatusMsgCategory category);
    void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory category);
    void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory category);
    
    /**
     * These overloads also take a resource name along with the message text.
     */
    void sendNewUrgentMsg(String msg, String resName, StatusMessage.EStatusMsgCategory category);
    void sendNewStatusMsg(String msg, String resName, StatusMessage.EStatusMsgCategory category);
    void sendNewErrorMsg(String msg, String resName, StatusMessage.EStatusMsgCategory category);
}
