// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// VCCS account messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class VccsAccount {
    private VccsAccount() {
    }

    public static final class VccsAccountStateChangedEvent {
    }

    public static final class onErrorEvent {
    }
}
