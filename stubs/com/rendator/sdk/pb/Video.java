// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// video messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds plain mutable beans for video codec and camera device info, plus two update events that
 * each keep an ordered list filled by their add methods, with chained setters throughout.
 */
public final class Video {
    private Video() {
    }

    public static final class VideoCodecInfo {
        private int id, payloadType;
        private String codecName = "";

        public int getId() { return id; }
        public VideoCodecInfo setId(int v) { id = v; return this; }
        public int getPayloadType() { return payloadType; }
        public VideoCodecInfo setPayloadType(int v) { payloadType = v; return this; }
        public String getCodecName() { return codecName; }
        public VideoCodecInfo setCodecName(String v) { codecName = v; return this; }
    }

    public static final class VideoDeviceInfo {
        private int cameraIndex, orientation;

        public int getCameraIndex() { return cameraIndex; }
        public VideoDeviceInfo setCameraIndex(int v) { cameraIndex = v; return this; }
        public int getOrientation() { return orientation; }
        public VideoDeviceInfo setOrientation(int v) { orientation = v; return this; }
    }

    public static final class VideoEvents {
        private VideoEvents() {
        }

        public static final class VideoDeviceListUpdatedEvent {
            private final List<VideoDeviceInfo> deviceInfo = new ArrayList<>();

            public List<VideoDeviceInfo> getDeviceInfoList() { return deviceInfo; }
            public VideoDeviceListUpdatedEvent addDeviceInfo(VideoDeviceInfo v) { deviceInfo.add(v); return this; }
        }

        public static final class VideoCodecListUpdatedEvent {
            private final List<VideoCodecInfo> codecInfo = new ArrayList<>();

            public List<VideoCodecInfo> getCodecInfoList() { return codecInfo; }
            public VideoCodecListUpdatedEvent addCodecInfo(VideoCodecInfo v) { codecInfo.add(v); return this; }
        }
    }
}
