package com.lanvino.common.controller.rcomm.provisioning;

public interface IRcsProvisioningCtrlActions {
	/** The user's answer to the terms shown with onUserMessageReceived. */
	void respondToConditions(boolean answer, int handle);
}
