// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: pager-mode instant
// messages of one account (SIP MESSAGE, or XMPP chat for an XMPP account; an SMS is a message
// marked as one). A message to an account of this phone arrives on it when that account is online
// and fails (480) when it is not; the far end of any other address takes it. Nothing is sent while
// the sending account is offline. Outcomes and arrivals go to the handlers on the main Looper.
package com.rendator.sdk;

import com.rendator.sdk.handler.InstantMessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class InstantMessageApi extends HandlerSet<InstantMessageHandler> {
    private static final List<InstantMessageApi> sApis = new CopyOnWriteArrayList<>();
    private final String mUsername;
    private final String mDomain;
    private final BooleanSupplier mOnline;

    private InstantMessageApi(String username, String domain, BooleanSupplier online) {
        mUsername = username;
        mDomain = domain;
        mOnline = online;
        sApis.add(this);
    }

    public static InstantMessageApi get(SipAccount account) {
        return account.api(InstantMessageApi.class, () -> new InstantMessageApi(account.getSettings().getUsername(),
                account.getSettings().getDomain(), () -> account.getStatus() == SdkStandIn.ACCOUNT_STATUS_REGISTERED));
    }

    public static InstantMessageApi get(XmppAccount account) {
        return account.api(InstantMessageApi.class, () -> new InstantMessageApi(account.getSettings().getUsername(),
                account.getSettings().getDomain(), () -> account.getStatus() == SdkStandIn.ACCOUNT_STATUS_REGISTERED));
    }

    /**
     * The account of this phone with this address ("user@domain") or username, an online one
     * first; null if there is none.
     */
    static InstantMessageApi find(String userOrAddress) {
        InstantMessageApi found = null;
        for (InstantMessageApi a : sApis) {
            if ((userOrAddress.equalsIgnoreCase(a.mUsername + "@" + a.mDomain) || userOrAddress.equalsIgnoreCase(a.mUsername))
                    && (found == null || a.mOnline.getAsBoolean()))
                found = a;
        }
        return found;
    }

    /**
     * Sends text to address ("user@domain", with or without "sip:"/"xmpp:"; a bare user is on this
     * account's domain). Returns the handle its outcome event carries, or -1 when the account is
     * offline.
     */
    public int sendMessage(String address, String text, boolean sms) {
        if (!mOnline.getAsBoolean())
            return -1;
        int handle = SdkStandIn.nextHandle();
        String to = address.replaceFirst("^(sips?|xmpp):", "");
        InstantMessageApi far = find(to.contains("@") ? to : to + "@" + mDomain);
        if (far != null && !far.mOnline.getAsBoolean()) {
            SdkStandIn.post(mHandlers, h -> h.onOutgoingInstantMessageFailure(this, handle, 480));
            return handle;
        }
        if (far != null)
            far.arrive(mUsername + "@" + mDomain, text, sms);
        SdkStandIn.post(mHandlers, h -> h.onOutgoingInstantMessageSuccess(this, handle));
        return handle;
    }

    /** A message from remoteAddress reaches this account. */
    void arrive(String remoteAddress, String text, boolean sms) {
        if (!mOnline.getAsBoolean())
            throw new IllegalStateException(mUsername + "@" + mDomain + " is not online");
        SdkStandIn.post(mHandlers, h -> h.onIncomingInstantMessage(this, remoteAddress, text, sms));
    }
}
