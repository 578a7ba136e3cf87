package com.lanvino.voip.controller.license;

import com.lanvino.voip.controller.license.xml.element.LicenseRequest;

/**
 * What LicenseHelper hands to the validator: the licence type, the request, and a response found
 * while building the request (null when the request is to go to the server).
 */
class LicenseRequestParams {
    ELicenseType mLicenseType;
    final LicenseRequest mLicenseRequest = new LicenseRequest();
    LicenseResponse mLicenseResponse;
}
