package com.lanvino.voip.controller.license;

import com.lanvino.voip.controller.license.xml.element.LicenseRequest;

public class LicenseValidator implements ILicenseValidator {

	@Override
	public LicenseResponse validateLicense(final ELicenseType licenseType, final LicenseRequest licenseRequest,
			LicenseResponse fakeResponse) {
		LicenseResponse response = null;
		// a given response is returned after a short delay instead of asking the server
		if (fakeResponse != null) {
			// The 2000 ms sleep stands in for server latency. If interrupted, the fake response is
			// still returned and the thread's interrupt flag stays cleared.
			try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
			response = fakeResponse;
		} else {
			response = LicenseServer.validateLicense(licenseType, licenseRequest);
		}
		return response;
	}

	@Override
	public void cancelRequest() {
		
	}
}
