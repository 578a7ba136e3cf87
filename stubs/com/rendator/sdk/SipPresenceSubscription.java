// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one presence
// subscription, outgoing (addParticipant, start) or incoming (accept, reject, notify). It keeps
// its settings, participants, state and the status last sent.
package com.rendator.sdk;

import com.rendator.sdk.pb.Presence;

import java.util.ArrayList;
import java.util.List;

public class SipPresenceSubscription {
    private final SipPresenceApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private Presence.PresenceSubscriptionSettings mSettings = new Presence.PresenceSubscriptionSettings();
    private final List<String> mParticipants = new ArrayList<>();
    private boolean mStarted, mEnded;
    private int mStatus, mRejectCode;
    private String mNote;

    SipPresenceSubscription(SipPresenceApi api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public SipPresenceApi getApi() {
        return mApi;
    }

    public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) {
        mSettings = settings;
    }

    public void addParticipant(String address) {
        mParticipants.add(address);
    }

    public void start() {
        mStarted = true;
    }

    public void end() {
        mEnded = true;
    }

    /** Accepts an incoming subscription with the first status and note to send. */
    public void accept(int status, String note) {
        mStarted = true;
        notify(status, note);
    }

    public void reject(int sipCode) {
        mRejectCode = sipCode;
        mEnded = true;
    }

    public void notify(int status, String note) {
        if (mEnded)
            return;
        mStatus = status;
        mNote = note;
    }
}
