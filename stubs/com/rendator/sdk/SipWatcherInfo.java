// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one watcher-info
// subscription; it keeps its settings, participants and the state last accepted, and notifies
// the watchers SdkStandIn.watcherRequest brings.
package com.rendator.sdk;

import com.rendator.sdk.pb.nano.Watcherinfo;

import java.util.ArrayList;
import java.util.List;

public class SipWatcherInfo {
    private final SipWatcherInfoApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private Watcherinfo.WatcherInfoEventSubscriptionSettings mSettings;
    private final List<String> mParticipants = new ArrayList<>();
    private Watcherinfo.WatcherInfoEventState mAccepted;
    private boolean mStarted;

    SipWatcherInfo(SipWatcherInfoApi api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public void applySubscriptionSettings(Watcherinfo.WatcherInfoEventSubscriptionSettings settings) {
        mSettings = settings;
    }

    public void addParticipant(String address) {
        mParticipants.add(address);
    }

    public void start() {
        mStarted = true;
    }

    public void end() {
        mStarted = false;
        mApi.remove(this);
    }

    public void accept(Watcherinfo.WatcherInfoEventState state) {
        mAccepted = state;
    }

    /** Notifies the new pending watcher of the subscribed resource; false when not started. */
    boolean watcherRequest(String watcherUri, String displayName) {
        if (!mStarted || mParticipants.isEmpty())
            return false;
        Watcherinfo.Watcher watcher = new Watcherinfo.Watcher();
        watcher.watcherURI = watcherUri;
        watcher.displayName = displayName;
        watcher.status = "pending";
        watcher.event = "subscribe";
        Watcherinfo.WatcherList list = new Watcherinfo.WatcherList();
        list.resource = mParticipants.get(0);
        list.package_ = "presence";
        list.watchers = new Watcherinfo.Watcher[] { watcher };
        final Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent event = new Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent();
        event.watcherInfoEventState = new Watcherinfo.WatcherInfoEventState();
        event.watcherInfoEventState.eventPackage = "presence.winfo";
        event.watcherInfoEventState.watcherInformation = new Watcherinfo.WatcherInformation();
        event.watcherInfoEventState.watcherInformation.state = "partial";
        event.watcherInfoEventState.watcherInformation.watcherLists = new Watcherinfo.WatcherList[] { list };
        SdkStandIn.post(mApi.mHandlers, h -> h.onIncomingWatcherInfo(this, event));
        return true;
    }
}
