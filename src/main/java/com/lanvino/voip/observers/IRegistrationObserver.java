/*
 * Contract for registration outcomes: success with the registration time, errors with a code and
 * message, incomplete account settings, and status changes. Every method may throw Throwable, so
 * callers must handle any failure.
 */
package com.lanvino.voip.observers;

import com.lanvino.voip.suainterface.IRegistrationManager;

public interface IRegistrationObserver {

    /**
     * Reports which required account field is missing, or ESettingsStatusOk when none is.
     */
    enum ESettingsStatus {
        ESettingsStatusNull,
        ESettingsStatusMissingUsername,
        ESEttingsStatusMissingPassword,
        ESettingsStatusMissingSipDomain,
        ESettingsStatusMissingSipRealm,
        ESettingsStatusOk;

    }

    void onRegistrationSuccess(String sipDomain, int regTime) throws Throwable;

    void onRegistrationError(String sipDomain, int error, String errorMsg) throws Throwable;

    void OnIncompleteSettings(ESettingsStatus status) throws Throwable;

    void onRegistrationStatusChange(String sipDomain, IRegistrationManager.ERegistrationStatus isRegistered) throws Throwable;
}
