// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: VCCS (collaboration)
// accounts.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVccsAccountHandler;

public class SipVccsAccountApi extends HandlerSet<SipVccsAccountHandler> {
    private SipVccsAccountApi() {
    }

    public static SipVccsAccountApi get(Phone phone) {
        return phone.api(SipVccsAccountApi.class, SipVccsAccountApi::new);
    }
}
