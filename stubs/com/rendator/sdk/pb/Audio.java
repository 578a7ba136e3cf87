// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// audio messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds codec, device, gain and event beans; setters change the object in place and return it, and
 * list getters hand out the live backing list, so adding to the returned list changes the event.
 */
public final class Audio {
    private Audio() {
    }

    public static final class AudioCodecInfo {
        private int id, payloadType;
        private String codecName = "";

        public int getId() { return id; }
        public AudioCodecInfo setId(int v) { id = v; return this; }
        public int getPayloadType() { return payloadType; }
        public AudioCodecInfo setPayloadType(int v) { payloadType = v; return this; }
        public String getCodecName() { return codecName; }
        public AudioCodecInfo setCodecName(String v) { codecName = v; return this; }
    }

    /** Role 1 = earpiece or wired headset, 2 = speaker, 4 = Bluetooth. */
    public static final class AudioDeviceInfo {
        private int id, role;
        private String friendlyName = "";

        public int getId() { return id; }
        public AudioDeviceInfo setId(int v) { id = v; return this; }
        public int getRole() { return role; }
        public AudioDeviceInfo setRole(int v) { role = v; return this; }
        public String getFriendlyName() { return friendlyName; }
        public AudioDeviceInfo setFriendlyName(String v) { friendlyName = v; return this; }
    }

    public static final class GainSettings {
        public static final class GainConfig {
            private int mode, targetLeveldB, compressionGaindB;

            public int getMode() { return mode; }
            public GainConfig setMode(int v) { mode = v; return this; }
            public int getTargetLeveldB() { return targetLeveldB; }
            public GainConfig setTargetLeveldB(int v) { targetLeveldB = v; return this; }
            public int getCompressionGaindB() { return compressionGaindB; }
            public GainConfig setCompressionGaindB(int v) { compressionGaindB = v; return this; }
        }

        public static final class SpeakerGainConfig {
            private boolean enabled;

            public boolean getEnabled() { return enabled; }
            public SpeakerGainConfig setEnabled(boolean v) { enabled = v; return this; }
        }

        /**
         * Each GainSettings starts with its own non-null rx, tx and speaker configs.
         */
        private GainConfig rxConfig = new GainConfig(), txConfig = new GainConfig();
        private SpeakerGainConfig spkConfig = new SpeakerGainConfig();

        public GainConfig getRxConfig() { return rxConfig; }
        public GainSettings setRxConfig(GainConfig v) { rxConfig = v; return this; }
        public GainConfig getTxConfig() { return txConfig; }
        public GainSettings setTxConfig(GainConfig v) { txConfig = v; return this; }
        public SpeakerGainConfig getSpkConfig() { return spkConfig; }
        public GainSettings setSpkConfig(SpeakerGainConfig v) { spkConfig = v; return this; }
    }

    public static final class AudioEvents {
        private AudioEvents() {
        }

        public static final class AudioDeviceListUpdatedEvent {
            private final List<AudioDeviceInfo> deviceInfo = new ArrayList<>();

            public List<AudioDeviceInfo> getDeviceInfoList() { return deviceInfo; }
            public AudioDeviceListUpdatedEvent addDeviceInfo(AudioDeviceInfo v) { deviceInfo.add(v); return this; }
        }

        public static final class AudioDeviceVolumeEvent {
            private boolean micMuted;

            public boolean getMicMuted() { return micMuted; }
            public AudioDeviceVolumeEvent setMicMuted(boolean v) { micMuted = v; return this; }
        }

        public static final class AudioCodecListUpdatedEvent {
            private final List<AudioCodecInfo> codecInfo = new ArrayList<>();

            public List<AudioCodecInfo> getCodecInfoList() { return codecInfo; }
            public AudioCodecListUpdatedEvent addCodecInfo(AudioCodecInfo v) { codecInfo.add(v); return this; }
        }

        /**
         * This event and the two sound events below have no fields in this stub.
         */
        public static final class AudioDeviceLevelChangeEvent {
        }

        public static final class PlaySoundCompleteEvent {
        }

        public static final class PlaySoundFailureEvent {
        }
    }
}
