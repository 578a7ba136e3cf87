package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Utils;

/**
 * A message for the user: a status text shown briefly, or an error or urgent text shown in a
 * dialog with its title.
 */
public class StatusMessage {

    /** What the message is about. */
    public static enum EStatusMsgCategory {
        LOGIN_CATEGORY,
        NETWORK_CATEGORY,
        PHONE_CATEGORY,
        SEND_LOG_CATEGORY,
        OTHER_CATEGORY
    }

    /** How the message is shown: status as a toast, error and urgent as a dialog. */
    public static enum EStatusMsgType {
        MSG_TYPE_STATUS,
        MSG_TYPE_ERROR,
        MSG_TYPE_URGENT
    }

    public String Message;
    public String Title;
    public EStatusMsgCategory Category = EStatusMsgCategory.OTHER_CATEGORY;
    public EStatusMsgType Type = EStatusMsgType.MSG_TYPE_STATUS;

    public StatusMessage() {
    }

    public StatusMessage(String message, String title, EStatusMsgCategory category, EStatusMsgType type) {
        Message = message;
        Title = title;
        Category = category;
        Type = type;
    }

    /** A status message (shown briefly) with the application's name as title. */
    public StatusMessage(String message) {
        this(message, EStatusMsgCategory.OTHER_CATEGORY, EStatusMsgType.MSG_TYPE_STATUS);
    }

    public StatusMessage(String message, EStatusMsgCategory category, EStatusMsgType type) {
        this(message, Utils.getApplicationName(), category, type);
    }

    /** An error message with the error's text. */
    public StatusMessage(BriaError error, EStatusMsgCategory category) {
        this(error.getDescription(), Utils.getApplicationName(), category, EStatusMsgType.MSG_TYPE_ERROR);
    }

}
