// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.SipFileTransferItem;
import com.rendator.sdk.pb.Filetransfer;

public interface SipFileTransferHandler {
    void onNewFileTransfer(SipFileTransfer transfer, Filetransfer.FileTransferEvents.NewFileTransferEvent event);

    void onFileTransferConfigured(SipFileTransfer transfer, Filetransfer.FileTransferEvents.FileTransferConfiguredEvent event);

    void onFileTransferEnded(SipFileTransfer transfer, Filetransfer.FileTransferEvents.FileTransferEndedEvent event);

    void onFileTransferItemEnded(SipFileTransferItem item, Filetransfer.FileTransferEvents.FileTransferItemEndedEvent event);

    void onFileTransferItemProgress(SipFileTransferItem item, Filetransfer.FileTransferEvents.FileTransferItemProgressEvent event);
}
