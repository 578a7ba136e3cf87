/*
 * Declares the callbacks that report a validateLicense result and an SDK license failure. A
 * verification result carries the type, a pass flag, a message and an error value.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ILicenseUiCtrlObserver extends IUICtrlObserver {

	void onRequestedLicenseVerified2(ELicenseType licenseType, boolean isVerified, String message,
			ELicenseVerificationError error);

	void onSdkLicenseValidateFailure(String errorTitle, String message);
}
