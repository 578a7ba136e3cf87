package com.lanvino.voip.uicontroller.statusbar;

/**
 * Status bar observer of the tab activities (MainAct, the settings activities): the status
 * messages of INotificationsUiControllerObserver plus changes of the status bar's icon, message
 * and presence text.
 */
public interface IStBarUICtrlObserver extends INotificationsUiControllerObserver {
    void onBarStatusIconChanged(int iconID);

    void onBarStatusMessageChanged(String msg);

    void onBarStatusPresenceChanged(String msg);
}
