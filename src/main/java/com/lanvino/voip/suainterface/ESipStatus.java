package com.lanvino.voip.suainterface;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

/**
 * SIP status codes the stack reports, with the text shown for the failures.
 */
public enum ESipStatus {
    eUnknown(-1, 0),
    e200_Ok(200, 0),
    e400_BadRequest(400, R.string.tSipErr_400_BAD_REQUEST),
    e401_Unauthorized(401, R.string.tSipErr_401_UNAUTHORIZED),
    e403_Forbidden(403, R.string.tSipErr_403_FORBIDDEN),
    e404_NotFound(404, R.string.tSipErr_404_NOT_FOUND),
    e405_MethodNotAllowed(405, R.string.tSipErr_405_METHOD_NOT_ALLOWED),
    e406_NotAcceptable(406, R.string.tSipErr_406_NOT_ACCEPTABLE),
    e407_ProxyAuthenticationRequired(407, R.string.tSipErr_407_PROXY_AUTHENTICATION_REQUIRED),
    e408_RequestTimeout(408, R.string.tSipErr_408_REQUEST_TIMEOUT),
    e413_RequestEntityTooLarge(413, R.string.tSipErr_413_REQUEST_ENTITY_TOO_LARGE),
    e414_RequestUriTooLong(414, R.string.tSipErr_414_REQUEST_URI_TOO_LONG),
    e415_UnsupportedMediaType(415, R.string.tSipErr_415_UNSUPPORTED_MEDIA_TYPE),
    e416_UnsupportedUriScheme(416, R.string.tSipErr_416_UNSUPPORTED_URI_SCHEME),
    e420_BadExtention(420, R.string.tSipErr_420_BAD_EXTENTION),
    e421_ExtentionRequired(421, R.string.tSipErr_421_EXTENTION_REQUIRED),
    e422_SessionIntervalTooSmall(422, R.string.tSipErr_422_SESSION_INTERVAL_TOO_SMALL),
    e423_IntervalTooBrief(423, R.string.tSipErr_423_INTERVAL_TOO_BRIEF),
    e433_AnonymityDisallowed(433, R.string.tSipErr_433_ANONYMITY_DISALLOWED),
    e480_TemporarilyUnavailable(480, R.string.tSipErr_480_TEMPORARILY_UNAVAILABLE),
    e481_CallTransactionDoesNotExist(481, R.string.tSipErr_481_CALL_TRANSACTION_DOES_NOT_EXIST),
    e483_TooManyHops(483, R.string.tSipErr_483_TOO_MANY_HOPS),
    e484_AddressIncomplete(484, R.string.tSipErr_484_ADDRESS_INCOMPLETE),
    e486_BusyHere(486, R.string.tSipErr_486_BUSY_HERE),
    e487_RequestTerminated(487, R.string.tSipErr_487_REQUEST_TERMINATED),
    e488_NotAcceptedHere(488, R.string.tSipErr_488_NOT_ACCEPTED_HERE),
    e489_BadEvent(489, R.string.tSipErr_489_BAD_EVENT),
    e491_RequestPending(491, R.string.tSipErr_491_REQUEST_PENDING),
    e493_Undecipherable(493, R.string.tSipErr_493_UNDECIPHERABLE),
    e500_ServerInternalError(500, R.string.tSipErr_500_SERVER_INTERNAL_ERROR),
    e501_NotImplemented(501, R.string.tSipErr_501_NOT_IMPLEMENTED),
    e502_BadGateway(502, R.string.tSipErr_502_BAD_GATEWAY),
    e503_ServiceUnavailable(503, R.string.tSipErr_503_SERVICE_UNAVAILABLE),
    e504_ServerTimeOut(504, R.string.tSipErr_504_SERVER_TIME_OUT),
    e505_VersionNotSupported(505, R.string.tSipErr_505_VERSION_NOT_SUPPORTED),
    e513_MessageTooLarge(513, R.string.tSipErr_513_MESSAGE_TOO_LARGE),
    e600_BusyEverywhere(600, R.string.tSipErr_600_BUSY_EVERYWHERE),
    e603_Decline(603, R.string.tSipErr_603_DECLINE),
    e604_DoesNotExistAnywhere(604, R.string.tSipErr_604_DOES_NOT_EXIST_ANYWHERE),
    e606_NotAcceptable(606, R.string.tSipErr_606_NOT_ACCEPTABLE),
    ;

    private final int mValue;
    private final int mStrResId;

    ESipStatus(int value, int strResId) {
        mValue = value;
        mStrResId = strResId;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the text for this status; empty when there is none
     */
    public String getMsg() {
        return mStrResId != 0 ? LocalString.getStr(mStrResId) : "";
    }

    /**
     * @return the status with that code, or eUnknown
     */
    public static ESipStatus lookup(int value) {
        for (ESipStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return eUnknown;
    }
}
