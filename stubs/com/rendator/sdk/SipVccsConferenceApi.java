// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: VCCS conferences.
package com.rendator.sdk;

public class SipVccsConferenceApi {
    private SipVccsConferenceApi() {
    }

    public static SipVccsConferenceApi get(Phone phone) {
        return phone.api(SipVccsConferenceApi.class, SipVccsConferenceApi::new);
    }
}
