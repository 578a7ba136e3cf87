package com.lanvino.voip.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver {

    /** The result of a check started with validateLicense. */
    void onRequestedLicenseVerified1(ELicenseType eLicenseType, boolean bApproved, String reasonIfNotApproved);

    /** The store licence check refused the application. */
    void onLicenseNotAllowed();
}
