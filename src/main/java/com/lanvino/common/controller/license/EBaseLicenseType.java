package com.lanvino.common.controller.license;

/**
 * How the application as a whole is licensed; see LicenseUtil.getAppBaseLicenseType().
 */
public enum EBaseLicenseType {
	/** Licence keys checked by the licence server. */
	eCounterpath("Retail"),
	/** Time-limited trial build. */
	eTrial("Trial"),
	/** Licence checked by the application store. */
	eAndroidMarket("Market"),
	/** Licence handed out by the provisioning server. */
	eProvisioningServer("Provisioned"),
	/** Free build; premium features are bought in the store. */
	eFree("Free");

	private final String mLicenseTypeString;

	EBaseLicenseType(String licenseTypeString) {
		mLicenseTypeString = licenseTypeString;
	}

	public String getLicenseTypeString() {
		return mLicenseTypeString;
	}
}
