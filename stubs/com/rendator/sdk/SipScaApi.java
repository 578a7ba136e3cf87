// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: shared call
// appearances of one account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipScaHandler;
import com.rendator.sdk.pb.Sharedcallappearance;

public class SipScaApi extends HandlerSet<SipScaHandler> {
    private final SipAccount mAccount;

    private SipScaApi(SipAccount account) {
        mAccount = account;
    }

    public static SipScaApi get(SipAccount account) {
        return account.api(SipScaApi.class, () -> new SipScaApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public SipSca createSharedCallAppearanceSet(Sharedcallappearance.SharedCallAppearanceSetSettings settings) {
        return new SipSca(this, settings);
    }
}
