// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: remote sync (message
// history server over WebSocket).
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;

public class SipRemoteSyncApi extends HandlerSet<SipRemoteSyncHandler> {
    private SipRemoteSyncApi() {
    }

    public static SipRemoteSyncApi get(Phone phone) {
        return phone.api(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
    }

    public SipRemoteSync open(Remotesync.RemoteSyncSettings settings) {
        return new SipRemoteSync(this, settings);
    }
}
