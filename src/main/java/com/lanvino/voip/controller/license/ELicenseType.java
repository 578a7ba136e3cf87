package com.lanvino.voip.controller.license;

import com.lanvino.voip.controller.license.xml.element.ClientLicense;

/**
 * The licences the licence server checks. Each constant keeps the current state of its licence;
 * LicenseController restores it from and stores it to the settings. Times are in seconds.
 */
public enum ELicenseType {
    eBaseLicense("mobile/android/base"),
    eG729License("mobile/android/g729"),
    eMetaswitchLicense("mobile/android/metaswitch");

    private final String mBrand;
    private ELicenseState mCurrentLicenseState = ELicenseState.eNotLicensed;
    private String mEnteredKey = "";
    private long mTimeOfLastLicCheck;
    private long mExpireTime;
    private long mInitialCheckDelay;
    private long mMinimumCheckInterval;
    private long mCheckIntervalRangePercent;

    ELicenseType(String brand) {
        mBrand = brand;
    }

    /** The brand the licence request names. */
    public String getBrand() {
        return mBrand;
    }

    public synchronized ELicenseState getCurrentLicenseState() {
        return mCurrentLicenseState;
    }

    public synchronized void setCurrentLicenseState(ELicenseState state) {
        mCurrentLicenseState = state;
    }

    /**
     * Moves the state on after a check: a passed check licenses; a failed one keeps an earlier
     * licence until its expire time, and otherwise ends it.
     */
    public synchronized void updateCurrentLicenseState(boolean checkPassed) {
        if (checkPassed) {
            mCurrentLicenseState = ELicenseState.eLicensed;
        } else if (mCurrentLicenseState.isLicensed() && System.currentTimeMillis() / 1000 <= mExpireTime) {
            mCurrentLicenseState = ELicenseState.eLicensedLastCheckFailed;
        } else {
            mCurrentLicenseState = ELicenseState.eNotLicensed;
        }
    }

    /**
     * Takes the times the server set for this licence from its answer.
     */
    public synchronized void extractDataFromClientLicense(ClientLicense clientLicense) {
        mExpireTime = clientLicense.getExpireTime();
        mInitialCheckDelay = clientLicense.getInitialCheckDelay();
        mMinimumCheckInterval = clientLicense.getMinimumCheckInterval();
        mCheckIntervalRangePercent = clientLicense.getCheckIntervalRangePercent();
    }

    public synchronized String getEnteredKey() {
        return mEnteredKey;
    }

    public synchronized void setEnteredKey(String enteredKey) {
        mEnteredKey = enteredKey == null ? "" : enteredKey;
    }

    public synchronized long getTimeOfLastLicCheck() {
        return mTimeOfLastLicCheck;
    }

    public synchronized void setTimeOfLastLicCheck(long timeInSec) {
        mTimeOfLastLicCheck = timeInSec;
    }

    public synchronized long getExpireTime() {
        return mExpireTime;
    }

    public synchronized void setExpireTime(long timeInSec) {
        mExpireTime = timeInSec;
    }

    public synchronized long getInitialCheckDelay() {
        return mInitialCheckDelay;
    }

    public synchronized void setInitialCheckDelay(long seconds) {
        mInitialCheckDelay = seconds;
    }

    public synchronized long getMinimumCheckIntervalInSec() {
        return mMinimumCheckInterval;
    }

    public synchronized void setMinimumCheckInterval(long seconds) {
        mMinimumCheckInterval = seconds;
    }

    public synchronized long getCheckIntervalRangePercent() {
        return mCheckIntervalRangePercent;
    }

    public synchronized void setCheckIntervalRangePercent(long percent) {
        mCheckIntervalRangePercent = percent;
    }
}
