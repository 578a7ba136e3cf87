/*
 * Declares the callback that tells screens a shutdown began from push.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPushUiCtrlObserver extends IUICtrlObserver {

	void onPushInitiatedShutdown();
}
