// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// XMPP roster messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds mutable beans for XMPP roster data. A roster item pairs an address with an ordered list of
 * resources, and each resource holds its presence type, status text and activity types. The
 * presence event bundles a roster item, a canned presence and a resource name, each set to a new
 * or empty value at first. The subscription and unsubscription request events carry only an
 * address, and three other events carry no fields at all.
 */
public final class Xmpproster {
    private Xmpproster() {
    }

    public static final class ResourceItem {
        private String resource = "";
        private String presenceStatusText = "";
        private int presenceType;
        private int userActivityGeneralType;
        private int userActivitySpecificType;

        public String getResource() { return resource; }
        public ResourceItem setResource(String v) { resource = v; return this; }
        public String getPresenceStatusText() { return presenceStatusText; }
        public ResourceItem setPresenceStatusText(String v) { presenceStatusText = v; return this; }
        public int getPresenceType() { return presenceType; }
        public ResourceItem setPresenceType(int v) { presenceType = v; return this; }
        public int getUserActivityGeneralType() { return userActivityGeneralType; }
        public ResourceItem setUserActivityGeneralType(int v) { userActivityGeneralType = v; return this; }
        public int getUserActivitySpecificType() { return userActivitySpecificType; }
        public ResourceItem setUserActivitySpecificType(int v) { userActivitySpecificType = v; return this; }
    }

    public static final class RosterItem {
        private String address = "";
        private final List<ResourceItem> resource = new ArrayList<>();

        public String getAddress() { return address; }
        public RosterItem setAddress(String v) { address = v; return this; }
        public List<ResourceItem> getResourceList() { return resource; }
        public int getResourceCount() { return resource.size(); }
        public ResourceItem getResource(int i) { return resource.get(i); }
        public RosterItem addResource(ResourceItem v) { resource.add(v); return this; }
    }

    public static final class XmppCannedPresence {
        private int status;
        private String note = "";

        public int getStatus() { return status; }
        public XmppCannedPresence setStatus(int v) { status = v; return this; }
        public String getNote() { return note; }
        public XmppCannedPresence setNote(String v) { note = v; return this; }
    }

    public static final class XmppRosterEvents {
        public static final class XmppRosterUpdateEvent {
        }

        public static final class XmppRosterUpdateFailedEvent {
        }

        public static final class XmppRosterPresenceEvent {
            private RosterItem rosterItem = new RosterItem();
            private XmppCannedPresence compositeCannedPresence = new XmppCannedPresence();
            private String resource = "";

            public RosterItem getRosterItem() { return rosterItem; }
            public XmppRosterPresenceEvent setRosterItem(RosterItem v) { rosterItem = v; return this; }
            public XmppCannedPresence getCompositeCannedPresence() { return compositeCannedPresence; }
            public XmppRosterPresenceEvent setCompositeCannedPresence(XmppCannedPresence v) { compositeCannedPresence = v; return this; }
            public String getResource() { return resource; }
            public XmppRosterPresenceEvent setResource(String v) { resource = v; return this; }
        }

        public static final class XmppRosterErrorEvent {
        }

        public static final class XmppRosterSubscriptionRequestEvent {
            private String address = "";

            public String getAddress() { return address; }
            public XmppRosterSubscriptionRequestEvent setAddress(String v) { address = v; return this; }
        }

        public static final class XmppRosterUnsubscriptionRequestEvent {
            private String address = "";

            public String getAddress() { return address; }
            public XmppRosterUnsubscriptionRequestEvent setAddress(String v) { address = v; return this; }
        }
    }
}
