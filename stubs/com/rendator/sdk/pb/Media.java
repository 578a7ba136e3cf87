// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrapper of the
// media manager's settings over its nano message.
package com.rendator.sdk.pb;

public final class Media {
    private Media() {
    }

    public static final class MediaSettings {
        private final com.rendator.sdk.pb.nano.Media.MediaSettings nano = new com.rendator.sdk.pb.nano.Media.MediaSettings();

        public int getStreamType() { return nano.streamType; }
        public MediaSettings setStreamType(int v) { nano.streamType = v; return this; }
        public com.rendator.sdk.pb.nano.Media.MediaSettings getNano() { return nano; }
    }
}
