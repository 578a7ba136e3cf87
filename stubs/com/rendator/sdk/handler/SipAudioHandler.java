// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.pb.Audio.AudioEvents;

public interface SipAudioHandler {
    void onAudioDeviceListUpdatedEvent(SipAudio api, AudioEvents.AudioDeviceListUpdatedEvent event);

    void onAudioDeviceVolumeEvent(SipAudio api, AudioEvents.AudioDeviceVolumeEvent event);

    void onAudioCodecListUpdatedEvent(SipAudio api, AudioEvents.AudioCodecListUpdatedEvent event);

    void onAudioDeviceLevelChangeEvent(SipAudio api, AudioEvents.AudioDeviceLevelChangeEvent event);

    void onPlaySoundCompleteEvent(SipAudio api, AudioEvents.PlaySoundCompleteEvent event);

    void onPlaySoundFailureEvent(SipAudio api, AudioEvents.PlaySoundFailureEvent event);

    class SipAudioHandlerAdapter implements SipAudioHandler {
        @Override
        public void onAudioDeviceListUpdatedEvent(SipAudio api, AudioEvents.AudioDeviceListUpdatedEvent event) {
        }

        @Override
        public void onAudioDeviceVolumeEvent(SipAudio api, AudioEvents.AudioDeviceVolumeEvent event) {
        }

        @Override
        public void onAudioCodecListUpdatedEvent(SipAudio api, AudioEvents.AudioCodecListUpdatedEvent event) {
        }

        @Override
        public void onAudioDeviceLevelChangeEvent(SipAudio api, AudioEvents.AudioDeviceLevelChangeEvent event) {
        }

        @Override
        public void onPlaySoundCompleteEvent(SipAudio api, AudioEvents.PlaySoundCompleteEvent event) {
        }

        @Override
        public void onPlaySoundFailureEvent(SipAudio api, AudioEvents.PlaySoundFailureEvent event) {
        }
    }
}
