// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: busy lamp field
// subscriptions of one account. Without a server no line state arrives.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipBusyLampFieldHandler;
import com.rendator.sdk.pb.Busylampfield;

public class SipBusyLampFieldApi extends HandlerSet<SipBusyLampFieldHandler> {
    private final SipAccount mAccount;

    private SipBusyLampFieldApi(SipAccount account) {
        mAccount = account;
    }

    public static SipBusyLampFieldApi get(SipAccount account) {
        return account.api(SipBusyLampFieldApi.class, () -> new SipBusyLampFieldApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public SipBusyLampField newSipBusyLampField(Busylampfield.BusyLampFieldRemoteLineSetSettings settings) {
        return new SipBusyLampField(this, settings);
    }
}
