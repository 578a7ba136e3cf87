// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipMwiApi;

public interface SipMwiHandler {
    /** body: the message-summary, e.g. "Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/0)\r\n". */
    void onIncomingMwiEvent(SipMwiApi api, String contentType, String body);
}
