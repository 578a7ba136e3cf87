// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.InstantMessageApi;

public interface InstantMessageHandler {
    /** A message from remoteAddress ("user@domain"); sms: it came as an SMS. */
    void onIncomingInstantMessage(InstantMessageApi api, String remoteAddress, String text, boolean sms);

    /** The far end took the message sent under this handle. */
    void onOutgoingInstantMessageSuccess(InstantMessageApi api, int handle);

    /** The message sent under this handle was refused with this SIP code. */
    void onOutgoingInstantMessageFailure(InstantMessageApi api, int handle, int sipCode);
}
