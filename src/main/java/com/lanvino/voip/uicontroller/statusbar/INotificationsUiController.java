package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

/**
 * Calls other components make on the notifications (status bar) UI controller: system
 * notifications and the status messages shown to the user.
 */
public interface INotificationsUiController extends IUICtrlEvents {

    public static enum EStBarUIState implements IUIStateEnum {
        LOGGED_OUT, DATA_CONNECTION_LOST,
        LOGGING_IN, LOGGED_IN, LOGGING_OUT, DATA_CONNECTION_REACHED,
        CALL_MISSED;
    }

    void updateUnreadMessagesNotification(int unreadMsgCount, int unreadSessions, ImSession.ESessionType type, boolean startSoundOrVibration);

    void updateBuddySubscReqNotification(boolean show);

    /** Posts or cancels the missed call notification for the current count of missed calls. */
    void updateMissedCallNotification();
    void cancelMissedCallNotification();

    void updateRemoteDebugNotification(boolean show);

    /** Builds the notifications again in the language now in use. */
    void onLocaleChanged();

    void setAccountNotification(Notification notification);

    Notification getAccountNotification();

    void setBriaSendLog(BriaSendLog logSenderUtility);

    BriaSendLog getBriaSendLog();

    /** Hands the message to the observers, which show it. */
    void sendNewMsg(StatusMessage msg);

    void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory category);

    void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory category);

    void sendNewErrorMsg(String from, String msg, StatusMessage.EStatusMsgCategory category);

    void sendNewUrgentMsg(String from, String msg, StatusMessage.EStatusMsgCategory category);
}
