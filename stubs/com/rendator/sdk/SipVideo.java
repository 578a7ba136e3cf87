// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: video settings of the
// phone. The stand-in has no media engine, so its codec list is empty; codec settings are kept.
package com.rendator.sdk;

import android.content.Context;

import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SipVideo {
    private final Phone mPhone;
    private final List<SipVideoHandler> mHandlers = new CopyOnWriteArrayList<>();
    /** Codec id -> {enabled (0/1), priority, payload type, resolution, hw decoding, hw encoding}. */
    protected final Map<Integer, int[]> mCodecSettings = new TreeMap<>();
    protected int mDscp;

    protected SipVideo(Phone phone) {
        mPhone = phone;
    }

    protected static <T> T api(Phone phone, Class<T> type, Supplier<T> create) {
        return phone.api(type, create);
    }

    protected Context context() {
        return mPhone.getContext();
    }

    protected void post(Consumer<SipVideoHandler> call) {
        SdkStandIn.post(mHandlers, call);
    }

    public void addHandler(SipVideoHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(SipVideoHandler handler) {
        mHandlers.remove(handler);
    }

    private synchronized int[] codec(int id) {
        int[] s = mCodecSettings.get(id);
        if (s == null)
            mCodecSettings.put(id, s = new int[6]);
        return s;
    }

    public void setCodecEnabled(int codecId, boolean enabled) {
        codec(codecId)[0] = enabled ? 1 : 0;
    }

    public void setCodecPriority(int codecId, int priority) {
        codec(codecId)[1] = priority;
    }

    public void setCodecPayloadType(int codecId, int payloadType) {
        codec(codecId)[2] = payloadType;
    }

    public void setPreferredResolution(int codecId, int resolution) {
        codec(codecId)[3] = resolution;
    }

    public void SetCodecDecodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
        codec(codecId)[4] = enabled ? 1 : 0;
    }

    public void SetCodecEncodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
        codec(codecId)[5] = enabled ? 1 : 0;
    }

    public void SetVideoDscp(int dscp) {
        mDscp = dscp;
    }

    /** Reports the codecs of the media engine: none in the stand-in. */
    public void queryCodecList() {
        final Video.VideoEvents.VideoCodecListUpdatedEvent event = new Video.VideoEvents.VideoCodecListUpdatedEvent();
        post(h -> h.onVideoCodecListUpdatedEvent(this, event));
    }
}
