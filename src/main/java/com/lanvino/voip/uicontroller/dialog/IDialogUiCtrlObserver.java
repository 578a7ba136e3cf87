/*
 * Observer type of the dialog UI controller; it adds no callbacks.
 */
package com.lanvino.voip.uicontroller.dialog;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IDialogUiCtrlObserver extends IUICtrlObserver {

}
