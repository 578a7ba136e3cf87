// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.RcsCapabilityDiscoveryApi;
import com.rendator.sdk.pb.Capability;

public interface RcsCapabilityDiscoveryHandler {
    void onContactCapabilityStatusChanged(RcsCapabilityDiscoveryApi api, Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent event);
}
