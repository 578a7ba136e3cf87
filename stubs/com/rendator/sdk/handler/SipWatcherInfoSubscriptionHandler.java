// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.pb.nano.Watcherinfo;

/**
 * Seven void callbacks, each taking the SipWatcherInfo instance and an event; none has a default
 * body.
 */
public interface SipWatcherInfoSubscriptionHandler {
    void onError(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.ErrorEvent event);

    void onIncomingWatcherInfo(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent event);

    void onNewSubscription(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.NewSubscriptionEvent event);

    void onNotifyWatcherInfoSuccess(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent event);

    void onNotifyWatcherInfoFailure(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent event);

    void onSubscriptionEnded(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent event);

    void onSubscriptionStateChanged(SipWatcherInfo api, Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent event);
}
