// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: a SIP account and its
// registration state. enable() registers (registering, then registered or the refusal set through
// SdkStandIn.refuseRegistration), disable() unregisters; each change goes to the handlers as an
// AccountStatusChangedEvent on the main Looper.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class SipAccount {
    private final Phone mPhone;
    private final int mHandle = SdkStandIn.nextHandle();
    private final Account.AccountSettings mSettings;
    private final List<SipAccountHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> mApis = new HashMap<>();
    private boolean mEnabled;
    private int mStatus = SdkStandIn.ACCOUNT_STATUS_UNREGISTERED;
    /** SIP code and text the registrar answers with; 0 = it accepts. */
    int mRefuseCode;
    String mRefuseText;

    SipAccount(Phone phone, Account.AccountSettings settings) {
        mPhone = phone;
        mSettings = settings;
    }

    public int handle() {
        return mHandle;
    }

    Phone phone() {
        return mPhone;
    }

    public Account.AccountSettings getSettings() {
        return mSettings;
    }

    public void addHandler(SipAccountHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(SipAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public synchronized void enable() {
        mEnabled = true;
        setStatus(SdkStandIn.ACCOUNT_STATUS_REGISTERING, 0, "");
        register();
    }

    public synchronized void disable() {
        if (!mEnabled)
            return;
        mEnabled = false;
        if (mStatus == SdkStandIn.ACCOUNT_STATUS_REGISTERED) {
            setStatus(SdkStandIn.ACCOUNT_STATUS_UNREGISTERING, 0, "");
            setStatus(SdkStandIn.ACCOUNT_STATUS_UNREGISTERED, mSettings.getUseRegistrar() ? 200 : 0, mSettings.getUseRegistrar() ? "OK" : "");
        } else {
            setStatus(SdkStandIn.ACCOUNT_STATUS_UNREGISTERED, 0, "");
        }
    }

    /** Answer of the registrar to the current REGISTER. Without a registrar the account is ready at once. */
    synchronized void register() {
        if (!mEnabled)
            return;
        if (mRefuseCode != 0)
            setStatus(SdkStandIn.ACCOUNT_STATUS_FAILURE, mRefuseCode, mRefuseText);
        else if (mSettings.getUseRegistrar())
            setStatus(SdkStandIn.ACCOUNT_STATUS_REGISTERED, 200, "OK");
        else
            setStatus(SdkStandIn.ACCOUNT_STATUS_REGISTERED, 0, "");
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    /** "sip:user@domain", the address other accounts of this phone reach it under. */
    String address() {
        return "sip:" + mSettings.getUsername() + "@" + mSettings.getDomain();
    }

    private void setStatus(int status, int code, String text) {
        mStatus = status;
        final Account.AccountEvents.AccountStatusChangedEvent event = new Account.AccountEvents.AccountStatusChangedEvent()
                .setAccountStatus(status).setSignalingStatusCode(code).setSignalingResponseText(text == null ? "" : text);
        SdkStandIn.post(mHandlers, h -> h.onSipAccountStatusChangedEvent(this, event));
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
