/*
 * Declares the login actions for provisioning screens: read the login state, log in with user
 * name, password, server URL and a remember flag, log out, or mark the login as skipped.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IProvisioningUiCtrlActions extends IUICtrlEvents {

	static public enum EProvisioningUiCtrlState implements IUIStateEnum {
		eDefault
	}

	EProvisioningLoginState getLoginState();

	void logIn(String username, String password, String serverUrl, boolean rememberPassword);

	void logOut();

	void setSkippedLogin(boolean skipped);
}
