/*
 * Receives the provisioning controller's login state changes and its login or re-login errors.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState loginState);

	void onProvisioningError(ProvisioningError error);
}
