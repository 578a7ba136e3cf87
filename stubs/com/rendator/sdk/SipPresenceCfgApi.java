// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: phone-wide presence
// configuration.
package com.rendator.sdk;

public class SipPresenceCfgApi {
    private int mPresenceModel;

    private SipPresenceCfgApi() {
    }

    public static SipPresenceCfgApi get(Phone phone) {
        return phone.api(SipPresenceCfgApi.class, SipPresenceCfgApi::new);
    }

    public void setSipPresenceModel(int model) {
        mPresenceModel = model;
    }
}
