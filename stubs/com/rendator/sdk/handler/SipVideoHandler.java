// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVideo;
import com.rendator.sdk.pb.Video.VideoEvents;

public interface SipVideoHandler {
    void onVideoCodecListUpdatedEvent(SipVideo api, VideoEvents.VideoCodecListUpdatedEvent event);

    void onVideoDeviceListUpdatedEvent(SipVideo api, VideoEvents.VideoDeviceListUpdatedEvent event);
}
