package com.lanvino.voip.uicontroller.tab;

/**
 * A notice shown to the user in a plain dialog with an OK button.
 */
public class SimpleNotification {
    /** no title */
    public static final String DEF_TITLE = "";

    public final String mNotificationMessage;
    public final String mNotificationTitle;
    /** dialog icon, -1 for none */
    public final int mIconResId;

    public SimpleNotification(String message, String title, int iconResId) {
        mNotificationMessage = message;
        mNotificationTitle = title;
        mIconResId = iconResId;
    }
}
