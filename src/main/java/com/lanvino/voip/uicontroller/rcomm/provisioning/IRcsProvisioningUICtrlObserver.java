package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRcsProvisioningUICtrlObserver extends IUICtrlObserver {
	/** A message from the RCS server to show; with needsResponse the user must accept it. */
	void onUserMessageReceived(int handle, String title, String message, boolean needsResponse, boolean isGateway);
}
