// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: RCS provisioning.
package com.rendator.sdk;

import com.rendator.sdk.pb.Provision;

public class RcsProvisionApi {
    private RcsProvisionApi() {
    }

    public static RcsProvisionApi get(Phone phone) {
        return phone.api(RcsProvisionApi.class, RcsProvisionApi::new);
    }

    public RcsProvision newProvision(Provision.RcsProvisionSettings settings) {
        return new RcsProvision(settings);
    }
}
