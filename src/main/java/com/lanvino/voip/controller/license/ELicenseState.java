package com.lanvino.voip.controller.license;

/**
 * State of one licence type. It is stored by ordinal (see LicenseController.storeLicData), so the
 * order of the constants must stay as it is.
 */
public enum ELicenseState {
    /** Never verified, revoked, or expired after failed checks. */
    eNotLicensed(false, false),
    /** The last check passed. */
    eLicensed(true, true),
    /** Verified before, the last check failed; licensed until the licence expires. */
    eLicensedLastCheckFailed(true, false);

    private final boolean mLicensed;
    private final boolean mPreviousCheckSuccessful;

    ELicenseState(boolean licensed, boolean previousCheckSuccessful) {
        mLicensed = licensed;
        mPreviousCheckSuccessful = previousCheckSuccessful;
    }

    public boolean isLicensed() {
        return mLicensed;
    }

    public boolean getPreviousLicenseCheckWasSuccessful() {
        return mPreviousCheckSuccessful;
    }

    /**
     * @return the state with that ordinal; eNotLicensed for an unknown value
     */
    public static ELicenseState fromInt(int ordinal) {
        ELicenseState[] states = values();
        return ordinal >= 0 && ordinal < states.length ? states[ordinal] : eNotLicensed;
    }
}
