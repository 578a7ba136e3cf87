/*
 * An AsyncTask that runs the blocking validator on a background thread with the type, request and
 * any response found earlier. The result, possibly null, goes to the listener in onPostExecute,
 * and cancelling the task asks the validator to drop its request.
 */
package com.lanvino.voip.controller.license;

import android.os.AsyncTask;

/**
 * Runs one licence check off the main thread and reports the answer to the listener.
 */
class LicenseHelper extends AsyncTask<LicenseRequestParams, Void, LicenseResponse> {

    private final ILicenseValidator mValidator;
    private final ILicenseValidatorListener mListener;

    LicenseHelper(ILicenseValidator validator, ILicenseValidatorListener listener) {
        mValidator = validator;
        mListener = listener;
    }

    @Override
    protected LicenseResponse doInBackground(LicenseRequestParams... params) {
        // Only the first params element is read, so execute must be given at least one.
        LicenseRequestParams p = params[0];
        return mValidator.validateLicense(p.mLicenseType, p.mLicenseRequest, p.mLicenseResponse);
    }

    @Override
    protected void onPostExecute(LicenseResponse licenseResponse) {
        mListener.onLicenseValidationFinished(licenseResponse);
    }

    @Override
    protected void onCancelled() {
        mValidator.cancelRequest();
    }
}
