package com.lanvino.voip.controller.license;

public interface ILicenseValidatorListener {

    /** Called on the main thread; null when the check produced no answer. */
    void onLicenseValidationFinished(LicenseResponse licenseResponse);
}
