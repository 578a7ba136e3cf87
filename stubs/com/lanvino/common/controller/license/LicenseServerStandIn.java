// Stand-in for the vendor's licence server, which cannot be had here. It answers every key check
// with a refusal: an empty key or a missing device id as such, any other key as not accepted.
package com.lanvino.common.controller.license;

final class LicenseServerStandIn {

	private LicenseServerStandIn() {
	}

	/**
	 * @param machineHash hash of the device id, as the client sends it
	 * @return the server's answer; never ELicenseVerificationError.eNone
	 */
	static ELicenseVerificationError verify(ELicenseType licenseType, String key, String machineHash) {
		if (key == null || key.trim().length() == 0) {
			return ELicenseVerificationError.eEmptyKey;
		}
		if (machineHash == null || machineHash.length() == 0) {
			return ELicenseVerificationError.eNoDeviceId;
		}
		return ELicenseVerificationError.eInvalidKey;
	}
}
