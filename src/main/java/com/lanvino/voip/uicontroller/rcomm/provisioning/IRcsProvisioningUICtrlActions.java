/*
 * Declares the one action for RCS provisioning screens: send the user's boolean answer for the
 * message identified by a handle.
 */
package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IRcsProvisioningUICtrlActions extends IUICtrlEvents {

	enum ERcsProvisioningUIState implements IUIStateEnum {
		eIdle
	}

	void respondToConditions(boolean answer, int handle);
}
