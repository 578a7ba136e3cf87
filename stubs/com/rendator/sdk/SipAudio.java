// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: audio settings of the
// phone. Its media engine has the audio codecs of CODECS; the codec settings kept choose those a
// call offers and answers with.
package com.rendator.sdk;

import android.content.Context;

import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SipAudio {
    /** An audio codec of the engine: listed name, RTP name and clock rate, frame length, payload type. */
    private static final class Codec {
        final String name, plname;
        final int plfreq, frameMs, payloadType;

        Codec(String name, String plname, int plfreq, int frameMs, int payloadType) {
            this.name = name;
            this.plname = plname;
            this.plfreq = plfreq;
            this.frameMs = frameMs;
            this.payloadType = payloadType;
        }

        Conversation.AudioCodec audioCodec() {
            return new Conversation.AudioCodec().setPlname(plname).setPlfreq(plfreq);
        }
    }

    /** The engine's audio codecs; a codec's id is its place here plus 1. */
    private static final Codec[] CODECS = {
            new Codec("PCMU", "PCMU", 8000, 20, 0), new Codec("PCMA", "PCMA", 8000, 20, 8),
            new Codec("G722", "G722", 16000, 20, 9), new Codec("G729", "G729", 8000, 20, 18),
            new Codec("GSM", "GSM", 8000, 20, 3), new Codec("iLBC", "iLBC", 8000, 30, 97),
            new Codec("AMR-WB", "AMR-WB", 16000, 20, 98), new Codec("OPUS-FB", "opus", 48000, 20, 99),
            new Codec("SILK-NB", "SILK", 8000, 20, 100), new Codec("SILK-WB", "SILK", 16000, 20, 101)};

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

    /** Reports the codecs of the media engine. */
    public void queryCodecList() {
        final Audio.AudioEvents.AudioCodecListUpdatedEvent event = new Audio.AudioEvents.AudioCodecListUpdatedEvent();
        for (int i = 0; i < CODECS.length; i++)
            event.addCodecInfo(new Audio.AudioCodecInfo().setId(i + 1).setPayloadType(CODECS[i].payloadType).setCodecName(CODECS[i].name));
        post(h -> h.onAudioCodecListUpdatedEvent(this, event));
    }

    /**
     * The codecs enabled, highest priority first (the app's codec screen lists the highest number
     * at the top).
     */
    synchronized List<Conversation.AudioCodec> enabledCodecs() {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : mCodecSettings.entrySet())
            if (e.getValue()[0] == 1 && e.getKey() >= 1 && e.getKey() <= CODECS.length)
                ids.add(e.getKey());
        ids.sort((a, b) -> mCodecSettings.get(b)[1] - mCodecSettings.get(a)[1]);
        List<Conversation.AudioCodec> codecs = new ArrayList<>();
        for (int id : ids)
            codecs.add(CODECS[id - 1].audioCodec());
        return codecs;
    }

    /** All the engine's codecs, as a far end with the same engine offers them. */
    static List<Conversation.AudioCodec> allCodecs() {
        List<Conversation.AudioCodec> codecs = new ArrayList<>();
        for (Codec c : CODECS)
            codecs.add(c.audioCodec());
        return codecs;
    }

    /** Whether codecs holds codec (same RTP name and clock rate). */
    static boolean holds(List<Conversation.AudioCodec> codecs, Conversation.AudioCodec codec) {
        for (Conversation.AudioCodec c : codecs)
            if (c.getPlname().equalsIgnoreCase(codec.getPlname()) && c.getPlfreq() == codec.getPlfreq())
                return true;
        return false;
    }

    /** The length of one packet's audio (ms) of codec, 0 for a codec the engine has not. */
    static int frameMs(Conversation.AudioCodec codec) {
        for (Codec c : CODECS)
            if (c.plname.equalsIgnoreCase(codec.getPlname()) && c.plfreq == codec.getPlfreq())
                return c.frameMs;
        return 0;
    }
}
