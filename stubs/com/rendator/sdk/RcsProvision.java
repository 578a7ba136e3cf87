// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one RCS provisioning
// client. Without a provisioning server no status arrives.
package com.rendator.sdk;

import com.rendator.sdk.handler.RcsProvisionHandler;
import com.rendator.sdk.pb.Provision;

public class RcsProvision extends HandlerSet<RcsProvisionHandler> {
    private final int mHandle = SdkStandIn.nextHandle();
    private final Provision.RcsProvisionSettings mSettings;
    private int mRequested;

    RcsProvision(Provision.RcsProvisionSettings settings) {
        mSettings = settings;
    }

    public int handle() {
        return mHandle;
    }

    public void requestForProvision(int reason) {
        mRequested = reason;
    }
}
