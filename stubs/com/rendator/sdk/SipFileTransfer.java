// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one file transfer and
// its items.
package com.rendator.sdk;

import com.rendator.sdk.pb.Filetransfer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps this transfer's items by handle and only records start and accept as flags;
 * provisionalAccept does nothing, and end clears the started flag and drops the transfer from its
 * api.
 */
public class SipFileTransfer {
    private final SipFileTransferApi mApi;
    private final int mHandle = SdkStandIn.nextHandle();
    private final Map<Integer, SipFileTransferItem> mItems = new ConcurrentHashMap<>();
    private final Filetransfer.SipFileTransferState mState = new Filetransfer.SipFileTransferState();
    private boolean mStarted, mAccepted;

    SipFileTransfer(SipFileTransferApi api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public SipFileTransferApi getApi() {
        return mApi;
    }

    public Filetransfer.SipFileTransferState getState() {
        return mState;
    }

    public void addParticipant(String address) {
        mState.setRemoteAddress(address);
    }

    public SipFileTransferItem newFileTransferItem(File file) {
        SipFileTransferItem item = new SipFileTransferItem(this, file);
        mItems.put(item.handle(), item);
        return item;
    }

    public SipFileTransferItem getFileTransferItem(int handle) {
        return mItems.get(handle);
    }

    public void start() {
        mStarted = true;
    }

    public void provisionalAccept() {
    }

    public void accept() {
        mAccepted = true;
    }

    public void end() {
        mStarted = false;
        mApi.remove(this);
    }
}
