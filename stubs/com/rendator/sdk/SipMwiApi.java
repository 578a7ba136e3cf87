// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: message-waiting
// indications (message-summary NOTIFY bodies) of one account. The stand-in has no network, so
// indications come only from SdkStandIn.messageWaiting.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipMwiHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipMwiApi {
    private final SipAccount mAccount;
    private final List<SipMwiHandler> mHandlers = new CopyOnWriteArrayList<>();

    private SipMwiApi(SipAccount account) {
        mAccount = account;
    }

    public static SipMwiApi get(SipAccount account) {
        return account.api(SipMwiApi.class, () -> new SipMwiApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public void addHandler(SipMwiHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(SipMwiHandler handler) {
        mHandlers.remove(handler);
    }

    void notify(String contentType, String body) {
        SdkStandIn.post(mHandlers, h -> h.onIncomingMwiEvent(this, contentType, body));
    }
}
