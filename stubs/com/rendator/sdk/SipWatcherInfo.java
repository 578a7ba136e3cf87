// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one watcher-info
// subscription; it keeps its settings, participants and the state last accepted.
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
}
