// Stand-in for RestrictionPolicy of the AirWatch device-management SDK: the restrictions a
// management console sets for the app.
package com.airwatch.sdk.profile;

public class RestrictionPolicy {
    private final boolean mAllowBluetooth;
    private final boolean mPreventCopyAndCutActions;

    public RestrictionPolicy(boolean allowBluetooth, boolean preventCopyAndCutActions) {
        mAllowBluetooth = allowBluetooth;
        mPreventCopyAndCutActions = preventCopyAndCutActions;
    }

    public boolean allowBluetooth() {
        return mAllowBluetooth;
    }

    public boolean preventCopyAndCutActions() {
        return mPreventCopyAndCutActions;
    }
}
