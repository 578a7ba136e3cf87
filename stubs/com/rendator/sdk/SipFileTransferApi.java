// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: file transfers (MSRP)
// of one account, keyed by handle. No file is sent without a far end.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipFileTransferHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipFileTransferApi extends HandlerSet<SipFileTransferHandler> {
    private final SipAccount mAccount;
    private final Map<Integer, SipFileTransfer> mTransfers = new ConcurrentHashMap<>();

    private SipFileTransferApi(SipAccount account) {
        mAccount = account;
    }

    public static SipFileTransferApi get(SipAccount account) {
        return account.api(SipFileTransferApi.class, () -> new SipFileTransferApi(account));
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public SipFileTransfer newFileTransfer() {
        SipFileTransfer t = new SipFileTransfer(this);
        mTransfers.put(t.handle(), t);
        return t;
    }

    public SipFileTransfer getFileTransfer(int handle) {
        return mTransfers.get(handle);
    }

    void remove(SipFileTransfer t) {
        mTransfers.remove(t.handle());
    }
}
