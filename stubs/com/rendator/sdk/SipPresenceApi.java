// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: SIP presence of one
// account (PUBLISH and SUBSCRIBE). The stand-in has no presence server: publications and
// subscriptions keep their state, and no events arrive.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipPresenceApi {
    private final SipAccount mAccount;
    final List<SipPresencePublicationHandler> mPublicationHandlers = new CopyOnWriteArrayList<>();
    final List<SipPresenceSubscriptionHandler> mSubscriptionHandlers = new CopyOnWriteArrayList<>();

    private SipPresenceApi(SipAccount account) {
        mAccount = account;
    }

    public static SipPresenceApi get(SipAccount account) {
        return account.api(SipPresenceApi.class, () -> new SipPresenceApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    /** refreshSeconds: how often the publication is refreshed. */
    public SipPresencePublication createPublication(int refreshSeconds) {
        return new SipPresencePublication(this, refreshSeconds);
    }

    public SipPresenceSubscription createSubscription() {
        return new SipPresenceSubscription(this);
    }

    public void addPublicationHandler(SipPresencePublicationHandler handler) {
        mPublicationHandlers.add(handler);
    }

    public void removePublicationHandler(SipPresencePublicationHandler handler) {
        mPublicationHandlers.remove(handler);
    }

    public void addSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
        mSubscriptionHandlers.add(handler);
    }

    public void removeSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
        mSubscriptionHandlers.remove(handler);
    }
}
