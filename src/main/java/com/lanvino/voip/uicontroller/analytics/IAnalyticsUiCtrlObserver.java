/*
 * Declares no callbacks, because analytics events flow only from the UI outward.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAnalyticsUiCtrlObserver extends IUICtrlObserver {

}
