package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of TabUICtrl, told when MainAct switched to another tab.
 */
public interface ITabUICtrlObserver extends IUICtrlObserver {
    void onTabChanged2();
}
