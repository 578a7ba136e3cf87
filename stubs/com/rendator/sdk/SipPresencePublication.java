// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one presence
// publication; it keeps the status and note last published.
package com.rendator.sdk;

public class SipPresencePublication {
    private final SipPresenceApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final int mRefreshSeconds;
    private int mStatus;
    private String mNote;
    private boolean mEnded;

    SipPresencePublication(SipPresenceApi api, int refreshSeconds) {
        mApi = api;
        mRefreshSeconds = refreshSeconds;
    }

    public int handle() {
        return mHandle;
    }

    public SipPresenceApi getApi() {
        return mApi;
    }

    public void publish(int status, String note) {
        if (mEnded)
            return;
        mStatus = status;
        mNote = note;
    }

    public void end() {
        mEnded = true;
    }
}
