/*
 * Observer type for a web view UI controller; it adds no callbacks beyond IUICtrlObserver.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IWebViewUICtrlObserver extends IUICtrlObserver {

}
