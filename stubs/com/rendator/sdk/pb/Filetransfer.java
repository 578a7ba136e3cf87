// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// file transfer messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Filetransfer {
    private Filetransfer() {
    }

    public static final class SipFileTransferItemDetail {
        private int fileTransferItemHandle;
        private String localfileName = "";
        private long fileSizeBytes;

        public int getFileTransferItemHandle() { return fileTransferItemHandle; }
        public SipFileTransferItemDetail setFileTransferItemHandle(int v) { fileTransferItemHandle = v; return this; }
        public String getLocalfileName() { return localfileName; }
        public SipFileTransferItemDetail setLocalfileName(String v) { localfileName = v; return this; }
        public long getFileSizeBytes() { return fileSizeBytes; }
        public SipFileTransferItemDetail setFileSizeBytes(long v) { fileSizeBytes = v; return this; }
    }

    public static final class SipFileTransferState {
        private String remoteAddress = "";

        public String getRemoteAddress() { return remoteAddress; }
        public SipFileTransferState setRemoteAddress(String v) { remoteAddress = v; return this; }
    }

    public static final class FileTransferEvents {
        public static final class NewFileTransferEvent {
            private String remoteAddress = "";
            private int fileTransferType;
            private final List<SipFileTransferItemDetail> fileItems = new ArrayList<>();

            public String getRemoteAddress() { return remoteAddress; }
            public NewFileTransferEvent setRemoteAddress(String v) { remoteAddress = v; return this; }
            public int getFileTransferType() { return fileTransferType; }
            public NewFileTransferEvent setFileTransferType(int v) { fileTransferType = v; return this; }
            public List<SipFileTransferItemDetail> getFileItemsList() { return fileItems; }
            public int getFileItemsCount() { return fileItems.size(); }
            public SipFileTransferItemDetail getFileItems(int i) { return fileItems.get(i); }
            public NewFileTransferEvent addFileItems(SipFileTransferItemDetail v) { fileItems.add(v); return this; }
        }

        public static final class FileTransferConfiguredEvent {
            private final List<SipFileTransferItemDetail> fileItems = new ArrayList<>();

            public List<SipFileTransferItemDetail> getFileItemsList() { return fileItems; }
            public int getFileItemsCount() { return fileItems.size(); }
            public SipFileTransferItemDetail getFileItems(int i) { return fileItems.get(i); }
            public FileTransferConfiguredEvent addFileItems(SipFileTransferItemDetail v) { fileItems.add(v); return this; }
        }

        public static final class FileTransferEndedEvent {
            private int endReason;

            public int getEndReason() { return endReason; }
            public FileTransferEndedEvent setEndReason(int v) { endReason = v; return this; }
        }

        public static final class FileTransferItemEndedEvent {
            private int endReason;

            public int getEndReason() { return endReason; }
            public FileTransferItemEndedEvent setEndReason(int v) { endReason = v; return this; }
        }

        public static final class FileTransferItemProgressEvent {
            private int percent;

            public int getPercent() { return percent; }
            public FileTransferItemProgressEvent setPercent(int v) { percent = v; return this; }
        }
    }
}
