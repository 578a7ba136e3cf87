// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: an XMPP account.
// enable() connects it (connecting, then connected, or the refusal set through
// SdkStandIn.refuseRegistration), disable() disconnects it; each change goes to the handlers on
// the main Looper with the status values of SipAccount. Roster presence arrives only through
// SdkStandIn.buddyPresence.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmppaccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class XmppAccount {
    private final int mHandle = SdkStandIn.nextHandle();
    private final Xmppaccount.XmppAccountSettings mSettings;
    private final List<XmppAccountHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> mApis = new HashMap<>();
    private boolean mEnabled;
    private int mStatus = SdkStandIn.ACCOUNT_STATUS_UNREGISTERED;
    private int mCannedStatus;
    private String mNote;
    int mRefuseCode;
    String mRefuseText;

    XmppAccount(Xmppaccount.XmppAccountSettings settings) {
        mSettings = settings;
        SdkStandIn.sXmppAccounts.add(this);
    }

    public int handle() {
        return mHandle;
    }

    public Xmppaccount.XmppAccountSettings getSettings() {
        return mSettings;
    }

    public void addHandler(XmppAccountHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(XmppAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public synchronized void enable() {
        mEnabled = true;
        setStatus(SdkStandIn.ACCOUNT_STATUS_REGISTERING, 0, "");
        connect();
    }

    public synchronized void disable() {
        if (!mEnabled)
            return;
        mEnabled = false;
        setStatus(SdkStandIn.ACCOUNT_STATUS_UNREGISTERED, 0, "");
    }

    /** Answer of the server to the login. */
    synchronized void connect() {
        if (!mEnabled)
            return;
        if (mRefuseCode != 0)
            setStatus(SdkStandIn.ACCOUNT_STATUS_FAILURE, mRefuseCode, mRefuseText);
        else
            setStatus(SdkStandIn.ACCOUNT_STATUS_REGISTERED, 0, "");
    }

    synchronized int getStatus() {
        return mStatus;
    }

    public void publishCannedPresence(int status, String note) {
        mCannedStatus = status;
        mNote = note;
    }

    private void setStatus(int status, int code, String text) {
        mStatus = status;
        final Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent event = new Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent()
                .setAccountStatus(status).setErrorCode(code).setErrorText(text == null ? "" : text);
        SdkStandIn.post(mHandlers, h -> h.onXmppAccountStatusChangedEvent(this, event));
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T api(Class<T> type, Supplier<T> create) {
        Object api = mApis.get(type);
        if (api == null) {
            api = create.get();
            mApis.put(type, api);
        }
        return (T) api;
    }
}
