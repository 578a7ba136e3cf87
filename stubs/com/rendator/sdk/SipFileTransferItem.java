// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one file of a file
// transfer.
package com.rendator.sdk;

import java.io.File;

public class SipFileTransferItem {
    private final SipFileTransfer mTransfer;
    private final int mHandle = SdkStandIn.nextHandle();
    private File mFile;
    private boolean mRejected;

    SipFileTransferItem(SipFileTransfer transfer, File file) {
        mTransfer = transfer;
        mFile = file;
    }

    public int handle() {
        return mHandle;
    }

    /** Accepts an incoming item, to be saved as file. */
    public void acceptItem(File file) {
        mFile = file;
    }

    public void rejectItem() {
        mRejected = true;
    }
}
