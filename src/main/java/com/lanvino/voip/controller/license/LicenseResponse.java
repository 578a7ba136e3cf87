/*
 * A mutable holder that is filled in while a licence check runs. The internal status starts at
 * eInternalOk, so a response counts as ok until some step sets another status. The client licence
 * and the error stay null unless that kind of answer was parsed.
 */
package com.lanvino.voip.controller.license;

import com.lanvino.voip.controller.license.xml.element.ClientLicense;
import com.lanvino.voip.controller.license.xml.element.Error;

/**
 * The outcome of one licence check: the client-side status, the HTTP code, and the licence (200)
 * or the error (400) the server sent.
 */
public class LicenseResponse {
    private ELicenseType mLicenseType;
    private LicenseServer.EInternalStatus mInternalStatus = LicenseServer.EInternalStatus.eInternalOk;
    /**
     * Zero until setHttpResponseCode is called.
     */
    private int mHttpResponseCode;
    private ClientLicense mClientLicense;
    private Error mError;

    public ELicenseType getLicenseType() {
        return mLicenseType;
    }

    public void setLicenseType(ELicenseType licenseType) {
        mLicenseType = licenseType;
    }

    public LicenseServer.EInternalStatus getInternalStatus() {
        return mInternalStatus;
    }

    /**
     * Returns this so that a response can be created and given a failure status in one expression.
     */
    public LicenseResponse setInternalStatus(LicenseServer.EInternalStatus internalStatus) {
        mInternalStatus = internalStatus;
        return this;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        mHttpResponseCode = httpResponseCode;
    }

    public ClientLicense getClientLicense() {
        return mClientLicense;
    }

    public void setClientLicense(ClientLicense clientLicense) {
        mClientLicense = clientLicense;
    }

    public Error getError() {
        return mError;
    }

    public void setError(Error error) {
        mError = error;
    }
}
