package com.lanvino.common.controller.rcomm.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRcsProvisioningCtrlObserver extends IRealCtrlObserver {
	/** The RCS server sent a message (such as terms and conditions) to show to the user. */
	void onUserMessageReceived(int handle, String title, String message, boolean showAcceptBtn, boolean showRejectBtn);
}
