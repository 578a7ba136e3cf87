// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsAccount;

public interface SipVccsAccountHandler {
    int onAccountStateChanged(SipVccsAccountApi api, VccsAccount.VccsAccountStateChangedEvent event);

    int onError(SipVccsAccountApi api, VccsAccount.onErrorEvent event);
}
