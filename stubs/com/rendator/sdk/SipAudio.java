// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: audio settings of the
// phone. The stand-in has no media engine, so its codec list is empty; codec settings are kept.
package com.rendator.sdk;

import android.content.Context;

import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SipAudio {
    private final Phone mPhone;
    private final List<SipAudioHandler> mHandlers = new CopyOnWriteArrayList<>();
    /** Codec id -> {enabled (0/1), priority, payload type}. */
    protected final Map<Integer, int[]> mCodecSettings = new TreeMap<>();
    protected Audio.AudioDeviceInfo mCaptureDevice;

    protected SipAudio(Phone phone) {
        mPhone = phone;
    }

    protected static <T> T api(Phone phone, Class<T> type, Supplier<T> create) {
        return phone.api(type, create);
    }

    protected Phone phone() {
        return mPhone;
    }

    protected Context context() {
        return mPhone.getContext();
    }

    protected void post(Consumer<SipAudioHandler> call) {
        SdkStandIn.post(mHandlers, call);
    }

    public void addHandler(SipAudioHandler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(SipAudioHandler handler) {
        mHandlers.remove(handler);
    }

    private synchronized int[] codec(int id) {
        int[] s = mCodecSettings.get(id);
        if (s == null)
            mCodecSettings.put(id, s = new int[3]);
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

    public void setCaptureDevice(Audio.AudioDeviceInfo device) {
        mCaptureDevice = device;
    }

    /** Reports the codecs of the media engine: none in the stand-in. */
    public void queryCodecList() {
        final Audio.AudioEvents.AudioCodecListUpdatedEvent event = new Audio.AudioEvents.AudioCodecListUpdatedEvent();
        post(h -> h.onAudioCodecListUpdatedEvent(this, event));
    }
}
