// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.pb.Provision;

public interface RcsProvisionHandler {
    void onRcsProvisionStatusChangedEvent(RcsProvision api, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent event);

    void onRcsProvisionUserMessageEvent(RcsProvision api, Provision.ProvisionEvents.RcsProvisionUserMessageEvent event);
}
