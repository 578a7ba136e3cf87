// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: watcher-info
// (presence.winfo) subscriptions of one account. Watchers arrive only through
// SdkStandIn.watcherRequest, on the main Looper.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipWatcherInfoApi extends HandlerSet<SipWatcherInfoSubscriptionHandler> {
    private final SipAccount mAccount;
    private final Map<Integer, SipWatcherInfo> mSubscriptions = new ConcurrentHashMap<>();

    private SipWatcherInfoApi(SipAccount account) {
        mAccount = account;
    }

    public static SipWatcherInfoApi get(SipAccount account) {
        return account.api(SipWatcherInfoApi.class, () -> new SipWatcherInfoApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    /** Returns the handle of a new subscription; getWatcherInfo(handle) gives it. */
    public int createSubscription() {
        SipWatcherInfo w = new SipWatcherInfo(this);
        mSubscriptions.put(w.handle(), w);
        return w.handle();
    }

    public SipWatcherInfo getWatcherInfo(int handle) {
        return mSubscriptions.get(handle);
    }

    /** A watcher asks to see the account's presence: a partial notification on each started subscription. */
    void watcherRequest(String watcherUri, String displayName) {
        boolean sent = false;
        for (SipWatcherInfo w : mSubscriptions.values())
            sent |= w.watcherRequest(watcherUri, displayName);
        if (!sent)
            throw new IllegalStateException("no watcher-info subscription of " + mAccount.address());
    }

    void remove(SipWatcherInfo w) {
        mSubscriptions.remove(w.handle());
    }
}
