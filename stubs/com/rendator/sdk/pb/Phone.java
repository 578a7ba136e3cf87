// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// phone-wide (SIP dialog) messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Phone {
    private Phone() {
    }

    public static final class NameAddress {
        private String address = "";
        private String displayName = "";

        public String getAddress() { return address; }
        public NameAddress setAddress(String v) { address = v; return this; }
        public String getDisplayName() { return displayName; }
        public NameAddress setDisplayName(String v) { displayName = v; return this; }
    }

    public static final class DialogParticipant {
        private NameAddress identity = new NameAddress();

        public NameAddress getIdentity() { return identity; }
        public DialogParticipant setIdentity(NameAddress v) { identity = v; return this; }
    }

    public static final class DialogId {
        private String callId = "";

        public String getCallId() { return callId; }
        public DialogId setCallId(String v) { callId = v; return this; }
    }

    public static final class DialogStateInfo {
        private int state;

        public int getState() { return state; }
        public DialogStateInfo setState(int v) { state = v; return this; }
    }

    public static final class DialogInfo {
        private String id = "";
        private DialogId dialogId = new DialogId();
        private DialogId replaces = new DialogId();
        private int direction;
        private DialogStateInfo stateInfo = new DialogStateInfo();
        private int appearance;
        private boolean exclusive;
        private DialogParticipant localParticipant = new DialogParticipant();
        private DialogParticipant remoteParticipant = new DialogParticipant();

        public String getId() { return id; }
        public DialogInfo setId(String v) { id = v; return this; }
        public DialogId getDialogId() { return dialogId; }
        public DialogInfo setDialogId(DialogId v) { dialogId = v; return this; }
        public DialogId getReplaces() { return replaces; }
        public DialogInfo setReplaces(DialogId v) { replaces = v; return this; }
        public int getDirection() { return direction; }
        public DialogInfo setDirection(int v) { direction = v; return this; }
        public DialogStateInfo getStateInfo() { return stateInfo; }
        public DialogInfo setStateInfo(DialogStateInfo v) { stateInfo = v; return this; }
        public int getAppearance() { return appearance; }
        public DialogInfo setAppearance(int v) { appearance = v; return this; }
        public boolean getExclusive() { return exclusive; }
        public DialogInfo setExclusive(boolean v) { exclusive = v; return this; }
        public DialogParticipant getLocalParticipant() { return localParticipant; }
        public DialogInfo setLocalParticipant(DialogParticipant v) { localParticipant = v; return this; }
        public DialogParticipant getRemoteParticipant() { return remoteParticipant; }
        public DialogInfo setRemoteParticipant(DialogParticipant v) { remoteParticipant = v; return this; }
    }
}
