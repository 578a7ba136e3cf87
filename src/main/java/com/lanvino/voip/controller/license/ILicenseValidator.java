package com.lanvino.voip.controller.license;

import com.lanvino.voip.controller.license.xml.element.LicenseRequest;

public interface ILicenseValidator {

    /**
     * Blocks until the answer is there.
     * @param fakeResponse when not null, returned instead of asking the server
     */
    LicenseResponse validateLicense(ELicenseType licenseType, LicenseRequest licenseRequest, LicenseResponse fakeResponse);

    void cancelRequest();
}
