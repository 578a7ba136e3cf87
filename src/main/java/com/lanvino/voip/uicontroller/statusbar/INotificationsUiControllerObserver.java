package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Receives the status messages sent through the notifications UI controller.
 */
public interface INotificationsUiControllerObserver extends IUICtrlObserver {
    void onNewStatusMessage(StatusMessage msg);
}
