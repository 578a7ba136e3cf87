// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the Android audio
// layer. Its device list is read from the platform's AudioManager; the hardware echo-cancellation
// switch travels to the core as an Androidaudio.AndroidAudioApi message. No sound is played.
package com.rendator.sdk.android;

import android.content.Context;
import android.media.AudioManager;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.rendator.sdk.Phone;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.nano.Androidaudio;

import java.util.Map;
import java.util.TreeMap;

public class SipAudioAndroid extends SipAudio {
    public enum AudioState {
        NORMAL
    }

    private AudioState mAudioState = AudioState.NORMAL;
    private boolean mMicMuted, mHardwareEchoCancellation = true;
    private int mDscp;
    private Audio.GainSettings mGainSettings;
    /** Role -> mode, for noise suppression, echo cancellation and VAD. */
    private final Map<Integer, Integer> mNoiseSuppression = new TreeMap<>(), mEchoCancellation = new TreeMap<>(), mVad = new TreeMap<>();
    /** Handles of the sounds playing. */
    private final Map<Integer, String> mSounds = new TreeMap<>();
    private int mNextSound;

    private SipAudioAndroid(Phone phone) {
        super(phone);
    }

    public static SipAudioAndroid get(Phone phone) {
        return api(phone, SipAudioAndroid.class, () -> new SipAudioAndroid(phone));
    }

    public void setAudioState(AudioState state) {
        mAudioState = state;
    }

    public void setHardwareEchoCancellationEnabled(boolean enabled) {
        Androidaudio.AndroidAudioApi request = new Androidaudio.AndroidAudioApi();
        request.phoneHandle = phone().handle();
        request.setHardwareEchoCancellationEnabled = new Androidaudio.AndroidAudioApi.SetHardwareEchoCancellationEnabled();
        request.setHardwareEchoCancellationEnabled.enabled = enabled;
        send(MessageNano.toByteArray(request));
    }

    /** The core's side: applies an AndroidAudioApi request. */
    private void send(byte[] bytes) {
        try {
            Androidaudio.AndroidAudioApi request = Androidaudio.AndroidAudioApi.parseFrom(bytes);
            if (request.setHardwareEchoCancellationEnabled != null)
                mHardwareEchoCancellation = request.setHardwareEchoCancellationEnabled.enabled;
        } catch (InvalidProtocolBufferNanoException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reports the platform's audio devices: earpiece, speaker, and a wired or Bluetooth headset when connected. */
    @SuppressWarnings("deprecation")
    public void queryDeviceList() {
        AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        final Audio.AudioEvents.AudioDeviceListUpdatedEvent event = new Audio.AudioEvents.AudioDeviceListUpdatedEvent();
        event.addDeviceInfo(new Audio.AudioDeviceInfo().setId(1).setRole(1).setFriendlyName("Earpiece"));
        event.addDeviceInfo(new Audio.AudioDeviceInfo().setId(2).setRole(2).setFriendlyName("Speaker"));
        if (am != null && am.isWiredHeadsetOn())
            event.addDeviceInfo(new Audio.AudioDeviceInfo().setId(3).setRole(1).setFriendlyName("Wired Headset"));
        if (am != null && am.isBluetoothScoOn())
            event.addDeviceInfo(new Audio.AudioDeviceInfo().setId(4).setRole(4).setFriendlyName("Bluetooth"));
        post(h -> h.onAudioDeviceListUpdatedEvent(this, event));
    }

    public void SetAudioDscp(int dscp) {
        mDscp = dscp;
    }

    public void setMicMute(boolean mute) {
        mMicMuted = mute;
        final Audio.AudioEvents.AudioDeviceVolumeEvent event = new Audio.AudioEvents.AudioDeviceVolumeEvent().setMicMuted(mute);
        post(h -> h.onAudioDeviceVolumeEvent(this, event));
    }

    public void setNoiseSuppressionMode(int role, int mode) {
        mNoiseSuppression.put(role, mode);
    }

    public void setEchoCancellationMode(int role, int mode) {
        mEchoCancellation.put(role, mode);
    }

    public void setVadMode(int role, int mode) {
        mVad.put(role, mode);
    }

    public void setGainSettings(Audio.GainSettings settings) {
        mGainSettings = settings;
    }

    /** Starts a sound ("file:", "tone:", ...) on the device of this role; returns its handle. */
    public synchronized int playSound(int role, String uri, boolean repeat) {
        mSounds.put(++mNextSound, uri);
        return mNextSound;
    }

    public synchronized void stopPlaySound(int handle) {
        mSounds.remove(handle);
    }
}
