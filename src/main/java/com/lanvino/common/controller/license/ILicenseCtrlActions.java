package com.lanvino.common.controller.license;

public interface ILicenseCtrlActions {

	/**
	 * Whether the given licence is in force, following the base licence type of the application.
	 */
	boolean isLicensed(ELicenseType licenseType);

	/**
	 * Checks the key with the licence server; the result comes in
	 * ILicenseCtrlObserver.onRequestedLicenseVerified.
	 */
	void validateLicense(ELicenseType licenseType, String enteredKey);

	/**
	 * The SIP stack refused an account because of its own licence check.
	 */
	void onSdkLicensingError(String errorTitle, String message);
}
