/*
 * Observer type for the cast UI controller; it adds no callbacks beyond IUICtrlObserver.
 */
package com.lanvino.voip.uicontroller.cast;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICastUiCtrlObserver extends IUICtrlObserver {

}
