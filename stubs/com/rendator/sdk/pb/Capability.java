// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// RCS capability discovery messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the RCS capability status bean and its change event; caps is a live list of boxed ints
 * that getCaps unboxes.
 */
public final class Capability {
    private Capability() {
    }

    public static final class RcsCapabilityStatus {
        private boolean isRcsCapable;
        private String targetAddress = "";
        private final List<Integer> caps = new ArrayList<>();

        public boolean getIsRcsCapable() { return isRcsCapable; }
        public RcsCapabilityStatus setIsRcsCapable(boolean v) { isRcsCapable = v; return this; }
        public String getTargetAddress() { return targetAddress; }
        public RcsCapabilityStatus setTargetAddress(String v) { targetAddress = v; return this; }
        public List<Integer> getCapsList() { return caps; }
        public int getCapsCount() { return caps.size(); }
        public int getCaps(int i) { return caps.get(i); }
        public RcsCapabilityStatus addCaps(int v) { caps.add(v); return this; }
    }

    public static final class CapabilityEvents {
        public static final class RcsOnContactCapabilityStatusChangedEvent {
            private RcsCapabilityStatus status = new RcsCapabilityStatus();

            public RcsCapabilityStatus getStatus() { return status; }
            public RcsOnContactCapabilityStatusChangedEvent setStatus(RcsCapabilityStatus v) { status = v; return this; }
        }
    }
}
