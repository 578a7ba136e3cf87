/*
 * Receives the results of licence key checks the user asked for, and licence refusals of the SIP
 * stack passed on by the controller.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver {

	void onRequestedLicenseVerified(ELicenseType licenseType, boolean isVerified, String message,
			ELicenseVerificationError error);

	void onSdkLicenseValidateFailure(String errorTitle, String message);
}
