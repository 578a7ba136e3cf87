package com.lanvino.voip.controller.license;

public interface ILicenseCtrlActions {

    boolean isLicensed(ELicenseType eLicenseType);

    /** Sent with the licence requests built from now on. */
    void setUserPortionAor(String userPortionAor);

    /** Checks the key with the licence server; observers get onRequestedLicenseVerified1. */
    void validateLicense(ELicenseType eLicenseType, String enteredKey);

    void cancelValidation(ELicenseType eLicenseType);
}
