package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Receives the status messages sent through the notifications UI controller.
 */
public interface INotificationsUiControllerObserver extends IUICtrlObserver {
    void onNewStatusMessage(StatusMessage msg);

    void onBarStatusIconChanged(int iconID);

    void onBarStatusMessageChanged(String msg);

    void onBarStatusPresenceChanged(String msg);
}
