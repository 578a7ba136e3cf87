package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRcsProvisioningUICtrlObserver extends IUICtrlObserver {
	/** A message from the RCS server to show, with the accept and reject buttons it asks for. */
	void onUserMessageReceived(int handle, String title, String message, boolean showAcceptBtn, boolean showRejectBtn);
}
