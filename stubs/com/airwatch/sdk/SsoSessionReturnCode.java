// Stand-in for SsoSessionReturnCode of the AirWatch device-management SDK.
package com.airwatch.sdk;

public enum SsoSessionReturnCode {
    SUCCESS, FAIL, AUTH_IN_PROGRESS, BROKER_APP_NOT_AVAILABLE, BROKER_APP_NOT_ENROLLED, SSO_MODE_DISABLED
}
