/*
 * Drives in-call audio by pairing the SIP SDK's Android audio object with the platform
 * AudioManager. It covers audio focus, speakerphone, stream mute and volume, capture-device
 * choice, gain, noise suppression, echo cancellation, VAD, QoS marking, codec lookup and ringback
 * tones. start() must run before most methods: it fetches the controller, settings and SDK audio
 * object, registers an AudioHandlerAdapter and asks the stack for its codec and device lists. Each
 * device-list event picks a capture device, and setAudioCaptureDevice then reapplies noise
 * suppression, echo cancellation, VAD and gain and publishes the resulting output to the phone
 * events. Media-setting changes reapply the affected parts, and stop() detaches and clears the
 * per-session state.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Listens for platform audio-focus changes and for media-setting changes; the constructor is
 * package-private, so instances are created within this package.
 */
public class SoundManager implements AudioManager.OnAudioFocusChangeListener, ISettingsObserver {
    /**
     * Receives the codec list once the stack has reported it; getCodecs decides whether it runs at
     * once or is queued.
     */
    public interface AudioCodecCallback {
        void onCodecsLoaded(List<Audio.AudioCodecInfo> codecs);
    }

    // Constants ///////////////////////////////////////////////////////////////

    private final static String TAG = "SoundManager";

    // Members /////////////////////////////////////////////////////////////////

    private final AudioManager mAudioManager;
    /**
     * Names MediaButtonReceiver in this app's package; it is registered while audio focus is
     * requested and unregistered when focus is released.
     */
    private final ComponentName mMediaButtonReceiver;

    // all audio devices reported by the stack, including bluetooth if present
    private List<Audio.AudioDeviceInfo> mAudioDevices;

    /**
     * Callbacks waiting for the first codec list; onAudioCodecListUpdatedEvent drains and clears
     * them, and stop() also clears them.
     */
    private final List<AudioCodecCallback> onCodecsReady = new ArrayList<>();
    // the list of codecs available on this platform
    private List<Audio.AudioCodecInfo> codecs;

    /**
     * Set from outside; when no bluetooth or wired headset is picked, a video call, like an active
     * speaker, prefers the role-2 device over the first listed one.
     */
    private boolean mIsVideoCall;

    /**
     * Publishes this instance through MediaButtonReceiver's static field, caches the AudioManager
     * and logs the platform's hardware effects; mController, mSettingsCtrl and mAudio stay null
     * until start().
     */
    SoundManager() {
        MediaButtonReceiver.mSoundManager = this;
        mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiver = new ComponentName(Utils.getPackageName(), MediaButtonReceiver.class.getName());
        showHWAudioEffectsSupportedbyDevice();
    }

    public void setIsVideoCall(boolean isvideo) {
        mIsVideoCall = isvideo;
    }

    /**
     * Device currently used for capture, chosen in onAudioDeviceListUpdatedEvent or
     * setAudioOutput; the NS, echo and VAD setters read its role, so they need a device to have
     * been chosen first.
     */
    private Audio.AudioDeviceInfo mAudioDevice;
    /**
     * Capture device from before the latest device-list event, used to tell whether it vanished or
     * is still present.
     */
    private Audio.AudioDeviceInfo mPreviousActiveAudioDevice;
    /**
     * Ids from the previous device-list event; null until the first event, which isNewDeviceAdded
     * treats as a new device.
     */
    private List<Integer> mPreviousAudioDevicesList;
    /**
     * Built in start() and rewritten by setGainMode and setMicGainLevel; only pushed to the SDK
     * while mAudio is set.
     */
    private Audio.GainSettings mGainSettings;
    // denotes whether the microphone has been muted
    private boolean mMicMuted = false;
    /**
     * True when the last mapped device has role 2, the speakerphone role in
     * convertAudioOutputToRole; set by mapAudioStates.
     */
    private boolean mSpeakerOn = false;
    /**
     * Bound to the looper of the thread that constructed this object; mute notifications are
     * posted to it, and stop() drops any still pending.
     */
    private Handler mHandler = new Handler();
    /**
     * Speakerphone flag captured by saveSpkPhState and restored by changeSpkPhState.
     */
    private boolean mSpeakerphoneBackgroundState = false;
    private SipAudioAndroid mAudio = null;

    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Handle returned by playSound for the looping ringback; -1 means no ringback handle is held.
     */
    private int ringbackHandle = -1;

    private SipAudioHandler.SipAudioHandlerAdapter mAudioHandler;

    /**
     * True when the last mapped device has role 1 and a name starting with Wired; it selects the
     * headset gain and NS settings.
     */
    private boolean mHeadsetOn;

    // Public methods //////////////////////////////////////////////////////////

    /*
     * Denotes what audio stream is used for in-call audio on this device.
     */
    public int getInCallStream() {

        // Falls back to the voice-call stream only when the stack manager has no sound manager;
        // otherwise the stream comes from that manager's getPlaybackStream.
        int stream = AudioManager.STREAM_VOICE_CALL;
        SoundManager soundMan = SipStackManager.getInstance().getSoundManager();
        if (soundMan != null) {
            stream = soundMan.getPlaybackStream();
        }
        Log.i(TAG, "ICS3: " + stream);
        return stream;
    }

    /**
     * Stream type from the SDK media manager's settings for the current phone; focus, mute and
     * volume calls all use it through getInCallStream.
     */
    public int getPlaybackStream() {
        return MediaManager.get(PhoneHolder.get()).getSettings().getNano().streamType;
    }

    /*
     * Asks audioManager to change in-call stream mute state.
     */
    @SuppressWarnings("deprecation")
    public void setStreamMute(boolean mute) {
        // From API 23, muting is an adjust direction on adjustStreamVolume; older releases use the
        // deprecated setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(
                    getInCallStream(),
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                    0); // send no feedback
        } else {
            mAudioManager.setStreamMute(getInCallStream(), mute);
        }
    }

    /**
     * With no calls left, any focus event releases focus and resets the audio mode. During a call,
     * a permanent loss makes it request focus again, and transient losses are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(TAG, "onAudioFocusChange " + focusChange);

        int callCount = mController.getPhoneCtrl().getEvents().getCallCount();
        if (callCount < 1) {
            releaseAudioFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            requestAudioFocus();
        }
    }

    /**
     * Asks for exclusive transient focus when Utils.isCompatible(KITKAT) holds and for plain
     * transient focus otherwise. The media button receiver is registered and the stream reported
     * to the phone events even when focus is refused.
     */
    @SuppressLint("InlinedApi")
    public void requestAudioFocus() {
        Log.v(TAG, "requestAudioFocus - " + getInCallStream());
        int listenerResult = 0;
        if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
            listenerResult = mAudioManager.requestAudioFocus(this, getInCallStream(),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            listenerResult = mAudioManager.requestAudioFocus(this, getInCallStream(),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        if (listenerResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.w(TAG, "Was not granted mAudio focus");
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);

        mController.getPhoneCtrl().getEvents().onAudioStreamChanged(
                getInCallStream());
    }

    /**
     * Undoes requestAudioFocus and reports Integer.MIN_VALUE as the stream so listeners see no
     * active stream. It returns both the platform mode and the SDK audio state to normal, and it
     * needs mAudio, so it belongs between start() and stop().
     */
    public void releaseAudioFocus() {
            Log.v(TAG, "Releasing Audio Focus");
            mAudioManager.abandonAudioFocus(this);
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);

            mController.getPhoneCtrl().getEvents().onAudioStreamChanged(
                    Integer.MIN_VALUE);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudio.setAudioState(SipAudioAndroid.AudioState.NORMAL);
    }

    /**
     * Records the current speakerphone flag so changeSpkPhState can restore it later.
     */
    public void saveSpkPhState () {
        mSpeakerphoneBackgroundState = mAudioManager.isSpeakerphoneOn();
    }
    /**
     * With bBackgroundState true, restores the saved flag unless a native call is in progress and
     * ignores bSpkPhv; otherwise applies bSpkPhv directly.
     */
    public void changeSpkPhState (boolean bBackgroundState, boolean bSpkPhv) {
        if (bBackgroundState) {
            if (!mController.getPhoneCtrl().getEvents().isNativeCallInProgress()) {
                mAudioManager.setSpeakerphoneOn(mSpeakerphoneBackgroundState);
            }
        } else {
            mAudioManager.setSpeakerphoneOn(bSpkPhv);
        }
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    // Private methods /////////////////////////////////////////////////////////

    private void notifyMuteOnMainThread() {
        // Posting moves the listener call onto the handler's thread; the null checks cover a
        // controller that start() has not fetched yet.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mController != null &&
                            mController.getPhoneCtrl() != null &&
                            mController.getPhoneCtrl().getEvents() != null) {
                    mController.getPhoneCtrl().getEvents().onMicrophoneMuteChanged();
                }
            }
        });
    }

    /**
     * Returns the previous active device only when one existed, no new bluetooth or wired headset
     * appeared, and its id is missing from the current list; otherwise null. Example: previous id
     * 7 and current ids 3 and 5 with nothing new returns the id-7 device.
     */
    private Audio.AudioDeviceInfo isActiveDeviceRemoved() {
        if (mPreviousActiveAudioDevice == null) {
            return null;
        } else if (!isNewDeviceAdded()) {
            for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                if (mPreviousActiveAudioDevice.getId() == deviceInfo.getId()) {
                    return null;
                }
            }
            return mPreviousActiveAudioDevice;
        }

        return null;
    }

    // true when there is no previous device list yet
    private boolean isNewDeviceAdded() {
        // A device counts as new only if its id was absent last time and it has role 4 or is a
        // wired headset; newly listed earpiece or speaker entries do not count.
        if (mPreviousAudioDevicesList != null) {

            for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {

                if (!mPreviousAudioDevicesList.contains(deviceInfo.getId()) &&
                        (deviceInfo.getRole() == 4 ||
                        isWiredHeadset(deviceInfo))) {

                    return true;
                }
            }

            return false;
        }
        return true;
    }

    // returns the previously active device if it is still present
    private Audio.AudioDeviceInfo isInactiveDeviceRemoved() {
        // Returns nothing when a bluetooth or wired headset has just appeared, so the caller can
        // switch to it; a non-null result is the entry from the new list, not the stale object.
        if (!isNewDeviceAdded() && mPreviousActiveAudioDevice != null) {
            for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                if (mPreviousActiveAudioDevice.getId() == deviceInfo.getId()) {
                    return deviceInfo;
                }
            }
        }

        return null;
    }

    /**
     * Role 1 also covers the earpiece in mapAudioStates, so the friendly-name prefix is what marks
     * a wired headset.
     */
    private boolean isWiredHeadset(Audio.AudioDeviceInfo deviceInfo) {
        return (deviceInfo.getRole() == 1) &&
                deviceInfo.getFriendlyName().startsWith("Wired");
    }

    /**
     * Handles the stack's audio events; start() adds it to mAudio and stop() removes it. Its
     * callbacks write this SoundManager's fields directly.
     */
    private class AudioHandlerAdapter extends SipAudioHandler.SipAudioHandlerAdapter {

        @Override
        public void onAudioDeviceListUpdatedEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {

            Log.i(TAG, "onAudioDeviceListUpdatedEvent");

            // The new list replaces the old one even when it is empty, and the id snapshot at the
            // end is taken in both cases.
            mAudioDevices = event.getDeviceInfoList();
            if (mAudioDevices.isEmpty()){
                Log.e(TAG, "Unable to retrieve mAudio device");
            } else {
                Audio.AudioDeviceInfo defaultDeviceInfo = null;
                Audio.AudioDeviceInfo bluetoothDeviceInfo = null;
                Audio.AudioDeviceInfo wiredHeadset = null;

                // Moves the current device to previous before choosing, so the kept and removed
                // checks compare against it.
                mPreviousActiveAudioDevice = mAudioDevice;
                mAudioDevice = null;

                // Classifies the devices; when several share a kind, the last one listed wins.
                for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                    if (isWiredHeadset(deviceInfo)) {
                        wiredHeadset = deviceInfo;
                    } else if (deviceInfo.getRole() == 4) {

                        bluetoothDeviceInfo = deviceInfo;

                    } else if (deviceInfo.getRole() == 2) {

                        defaultDeviceInfo = deviceInfo;
                    }
                }

                // The previous device is kept if it is still present and nothing new arrived.
                // Otherwise a newly seen bluetooth device wins, then a newly seen wired headset.
                Audio.AudioDeviceInfo inactiveAudioDevice = isInactiveDeviceRemoved();
                if (inactiveAudioDevice != null) {
                    for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                        if (mPreviousActiveAudioDevice.getId() == deviceInfo.getId()) {
                            mAudioDevice = deviceInfo;
                            break;
                        }
                    }
                } else {
                    // If the previous device vanished, this condition holds even without
                    // bluetooth, so mAudioDevice may be set to null and the fallback below makes
                    // the choice.
                    if ((bluetoothDeviceInfo != null &&
                                    (mPreviousAudioDevicesList == null ||!mPreviousAudioDevicesList.contains(bluetoothDeviceInfo.getId())))
                            || isActiveDeviceRemoved() != null) {
                        mAudioDevice = bluetoothDeviceInfo;
                    } else if ((wiredHeadset != null &&
                                    (mPreviousAudioDevicesList == null ||
                                     !mPreviousAudioDevicesList.contains(wiredHeadset.getId()))) ||
                            isActiveDeviceRemoved() != null) {

                        mAudioDevice = wiredHeadset;
                    }
                }

                // Fallback when nothing was chosen: with speaker or video on, the role-2 device,
                // or the first entry if there is none; otherwise the first entry. mSpeakerOn still
                // reflects the device mapped before this event.
                if (mAudioDevice == null) {
                    if (mSpeakerOn || mIsVideoCall) {
                        mAudioDevice = defaultDeviceInfo == null ? mAudioDevices.get(0) : defaultDeviceInfo;
                    } else {
                        mAudioDevice = mAudioDevices.get(0);
                    }
                }

                // The SDK is told about the device first; then the local setter reapplies
                // processing settings and remaps output state.
                audio.setCaptureDevice(mAudioDevice);
                setAudioCaptureDevice(mAudioDevice);

                // Connection flags report presence in the list, not whether that device was
                // chosen.
                mController.getPhoneCtrl().getEvents().setWiredHeadsetConnected(wiredHeadset != null);
                mController.getPhoneCtrl().getEvents().setBluetoothConnected(bluetoothDeviceInfo != null);
            }

            // Id snapshot for the next event's new and removed checks; a device whose id reappears
            // is not treated as new.
            mPreviousAudioDevicesList = new ArrayList<>();
            for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                mPreviousAudioDevicesList.add(deviceInfo.getId());
            }
        }

        @Override
        public void onAudioDeviceVolumeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceVolumeEvent event) {
            Log.i(TAG, "Old mute state is: " + mMicMuted + ", new state will be: " + event.getMicMuted());

            // The stack's reported mute state overwrites the local flag, so isMicrophoneMuted
            // follows it.
            mMicMuted = event.getMicMuted();
            notifyMuteOnMainThread();
        }

        @Override
        public void onAudioCodecListUpdatedEvent(SipAudio audio, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {
            // Stores the list for later getCodecs calls, then serves each waiting callback once
            // and empties the queue.
            codecs = event.getCodecInfoList();
            for (AudioCodecCallback callback : onCodecsReady) {
                callback.onCodecsLoaded(codecs);
            }
            onCodecsReady.clear();
        }


    }


    /**
     * Runs the callback at once on the caller's thread if codecs are known, otherwise queues it
     * for the next codec-list event. A stop() before that event drops queued callbacks without
     * calling them.
     */
    public void getCodecs(AudioCodecCallback callback) {
        if (codecs != null) {
            callback.onCodecsLoaded(codecs);
        } else {
            onCodecsReady.add(callback);
        }
    }


    public boolean isWiredHeadsetOn(){
        return mAudioManager.isWiredHeadsetOn();
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /** Sets the speakerphone on the audio manager only, with no rerouting. */
    public void setSpeakerphoneOnJavaOnly(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    /** Switches the speakerphone over and returns its new state. */
    public boolean toggleSpeakerphone() {
        // Reads the current flag from AudioManager rather than mSpeakerOn, and leaves the mapped
        // device state untouched.
        boolean on = !mAudioManager.isSpeakerphoneOn();
        mAudioManager.setSpeakerphoneOn(on);
        return on;
    }

    public void increaseVolume(){
        // Raises the in-call stream by one step and shows the system volume UI.
        mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    public void decreaseVolume(){
        // Lowers the in-call stream by one step with the same flags as increaseVolume.
        mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * Maps an output to the SDK device role that playSound uses: earpiece 1, speaker 2, ringtone
     * 3, bluetooth 4, anything else 0.
     */
    private int convertAudioOutputToRole(EPhoneAudioOutput output) {
        int role;
        switch (output) {
        case eHandsetEarpiece:
            role = 1;
            break;
        case eSpeakerPhone:
            role = 2;
            break;
        case eRingtone:
            role = 3;
            break;
        case eBluetooth:
            role = 4;
            break;
        default:
            role = 0;
            break;
        }
        return role;
    }

    /**
     * Builds the transmit and receive gain configs from settings and pushes them if the SDK is
     * running. With AudioGainSet on, transmit uses a step value: the headset step, a fixed 10 on
     * speakerphone, or the main step. Example: step 4 gives target -30+12 = -18 dB and compression
     * 4; step 10 gives 0 dB and 10.
     */
    public void setGainMode() {
        if(mSettingsCtrl.getBool(ESetting.AudioGainSet))
        {
            int mode;
            if(mHeadsetOn)
            {
                mode = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
            }
            else
            {
                IPhoneCtrlEvents events = mController.
                        getPhoneCtrl().getEvents();
                if(events.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone)
                {
                    mode = 10;
                }
                else
                {
                    mode = mSettingsCtrl.getInt(ESetting.AudioGainMain);
                }
            }

            int targetDelta = 3 * mode;
            int compressionDelta = 1 * mode;

            mGainSettings.setTxConfig(new Audio.GainSettings.GainConfig()
                .setMode(3)
                .setTargetLeveldB(-30 + targetDelta)
                .setCompressionGaindB(compressionDelta));
        }
        else
        {
            // Without AudioGainSet, the linear microphone gain passes through linear2dB and
            // linear2Compression. On speakerphone it is forced to unity, giving target 0 and
            // compression 1. Example: gain 0.4 gives -15 dB and compression 1.
            float linear = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);
            int mode = linear2dB(linear);
            IPhoneCtrlEvents events = mController.
                    getPhoneCtrl().getEvents();
            if(events.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone)
            {
                linear = 1.0f;
                mode = 0;
            }
            mGainSettings.setTxConfig(new Audio.GainSettings.GainConfig()
                    .setMode(3)
                    .setTargetLeveldB(mode)
                    .setCompressionGaindB(linear2Compression(linear)));
        }

        // Receive side: a linear speaker gain above 1.0 uses SDK mode 3 and anything else mode 0,
        // both with the derived target and compression. Example: 1.8 gives target 0, compression
        // 5, mode 3; 0.8 gives -3, 1, mode 0.
        float linear = mSettingsCtrl.getFloat(ESetting.SpeakerGain);
        int mode = linear2dB(linear);
        if(linear > 1.0)
        {
            mGainSettings.setRxConfig(new Audio.GainSettings.GainConfig()
                .setMode(3)
                .setTargetLeveldB(mode)
                .setCompressionGaindB(linear2Compression(linear)));
        }
        else
        {
            mGainSettings.setRxConfig(new Audio.GainSettings.GainConfig()
                .setMode(0)
                .setTargetLeveldB(mode)
                .setCompressionGaindB(linear2Compression(linear)));
        }

        // mGainSettings must already exist, since start() builds it; only the SDK push is skipped
        // when stopped.
        if(mAudio != null)
        {
            mAudio.setGainSettings(mGainSettings);
        }
    }

    /**
     * Uses the same step formula as the AudioGainSet branch of setGainMode, but resets receive to
     * mode 0 and disables the speaker gain config. Example: level 2 gives -24 dB target and
     * compression 2.
     */
    public void setMicGainLevel(int level) {
        int targetDelta = 3 * level;
        int compressionDelta = 1 * level;

        mGainSettings.setTxConfig(new Audio.GainSettings.GainConfig()
            .setMode(3)
            .setTargetLeveldB(-30 + targetDelta)
            .setCompressionGaindB(compressionDelta));

        mGainSettings.setRxConfig(new Audio.GainSettings.GainConfig()
            .setMode(0));
        mGainSettings.setSpkConfig(new Audio.GainSettings.SpeakerGainConfig()
            .setEnabled(false));

        if (mAudio != null)
        {
            mAudio.setGainSettings(mGainSettings);
        }
    }

    /**
     * Picks the stored gain step for the current output; speakerphone and wired headset both read
     * AudioGainHeadphone, bluetooth reads its own key, and everything else reads AudioGainMain.
     */
    public int getMicGainLevel() {
        int mode;
        IPhoneCtrlEvents events = mController.
                getPhoneCtrl().getEvents();
        switch(events.getPhoneAudioOutput())
        {
        case eDefault:
        case eHandsetEarpiece:
            mode = mSettingsCtrl.getInt(ESetting.AudioGainMain);
        break;
        case eSpeakerPhone:
        case eWiredHeadset:
            mode = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
            break;
        case eBluetooth:
            mode = mSettingsCtrl.getInt(ESetting.AudioGainBluetooth);
            break;
        default:
            mode = mSettingsCtrl.getInt(ESetting.AudioGainMain);
            break;
        }
        return mode;
    }

    /**
     * Buckets a linear gain: up to 0.25 gives -31, up to 0.5 gives -15, above 0.5 and below 1.5
     * gives -3, and 1.5 or more gives 0. Example: 1.0 gives -3 and 2.0 gives 0.
     */
    public int linear2dB(float linearValue)
    {
        if(linearValue <= 0.25)
            {
                return (-31);
            }
            else
            {
                if(linearValue <= 0.5)
                {
                    return (-15);
                }
                else
                {
                    if((linearValue > 0.5) && (linearValue < 1.5))
                    {
                        return (-3);
                    }
                    else
                    {
                        return (0);
                    }
                }
            }
    }

    /**
     * Compression step: below 1.5 gives 1, from 1.5 to below 2.0 gives 5, and 2.0 or more gives
     * 10.
     */
    public int linear2Compression(float linearValue)
    {
            if(linearValue < 1.5)
            {
                return(1);
            }
            else if (linearValue < 2.0)
            {
                return(5);
            }
            else
            {
                return(10);
            }
    }

    /**
     * Picks a tone id from the RingbackTone setting, with UK and EU each getting their own and any
     * other type the default. It plays the tone looped on the current output through the stack
     * manager's sound manager and keeps the handle for stopRingback.
     */
    public  void startRingback() {
        Log.d(TAG, "startRingback");
        ERingbackToneType ringbackType = (ERingbackToneType)mSettingsCtrl.getEnum(ESetting.RingbackTone, ERingbackToneType.class);
        String toneId;
        switch (ringbackType) {
            case UK:
                toneId = Integer.toString(37);
                break;
            case EU:
                toneId = Integer.toString(38);
                break;
            default:
                toneId = Integer.toString(36);
                break;
        }
        IPhoneCtrlEvents events = mController.getPhoneCtrl().getEvents();
        ringbackHandle = SipStackManager.getInstance().getSoundManager().
                playSound(events.getPhoneAudioOutput(), "tone:" + toneId, true);
    }

    public  void stopRingback() {
        Log.d(TAG, "stopRingback");
        // Stops only when a handle is held and then resets it to -1, so a repeated stop only logs.
        if (ringbackHandle != -1) {
            Log.d(TAG, "stopRingback: Stop sound handle - " + ringbackHandle);
            SipStackManager.getInstance().getSoundManager().stopSound(ringbackHandle);
            ringbackHandle = -1;
        } else {
            Log.d(TAG, "stopRingback: Invalid handle, current handle = " + ringbackHandle);
            Log.d(TAG, "stopRingback: Clearing the ringback callid");
        }
    }

    private boolean nrSettingsChanged(Set<ESetting> dirtySettings) {
            // True when noise reduction is among the changed settings; onSettingsChanged then
            // reapplies device parameters.
            return dirtySettings.contains(ESetting.NoiseReduction);
    }

    private boolean echoSettingsChanged(Set<ESetting> dirtySettings) {
        // Any of the three AEC mode settings, or the echo on/off setting, counts as an echo
        // change.
        return dirtySettings.contains(ESetting.AECMode) ||
                dirtySettings.contains(ESetting.AECModeHeadset) ||
                dirtySettings.contains(ESetting.AECModeSpeaker) ||
                dirtySettings.contains(ESetting.EchoCancellation);
    }

    private void setQosMediaAudioValue() {
        // Sends the configured DSCP only while QoS is on and 0 otherwise; it does nothing before
        // start() or after stop().
        if ( mAudio != null ) {

            boolean isQosEnabled = mSettingsCtrl.getBool(ESetting.Qos);
            int dscp = 0;
            if (isQosEnabled) {
                dscp = mSettingsCtrl.getInt(ESetting.QosRtpDscpValue);
            }

            mAudio.SetAudioDscp(dscp);
        }
    }

    // ISettingsObserver methods /////////
    @Override
    public void onSettingsChanged( Set<ESetting> dirtySettings ) {
        // Reapplies only what the changed keys touch: gain for the two gain keys, QoS marking for
        // the QoS keys, and all device parameters for echo or noise changes.
        if ( dirtySettings.contains( ESetting.MicrophoneGain) ||
             dirtySettings.contains(ESetting.SpeakerGain))
        {
                setGainMode();
        }

        if (dirtySettings.contains(ESetting.Qos) ||
                dirtySettings.contains(ESetting.QosRtpDscpValue) ) {
                setQosMediaAudioValue();
        }

        if (echoSettingsChanged(dirtySettings)||
                nrSettingsChanged(dirtySettings)) {
            setAudioDeviceParameters();
        }
    }

    public void setDevice() {}

    public void setMicrophoneMute(boolean mute) {


        SdkLog.logArgs(mute);
        // Mute is applied and recorded only while the SDK audio object exists, so before start()
        // or after stop() nothing changes; listeners are told on the handler's thread.
        if (mAudio != null) {
            mAudio.setMicMute(mute);
            mMicMuted = mute;
            notifyMuteOnMainThread();
        }
    }

    public void setNoiseSuppressionMode() {

        // Acts only when NoiseReduction is on, so turning it off sends nothing here. Needs mAudio
        // and mAudioDevice set.
        if (mSettingsCtrl.getBool(ESetting.NoiseReduction)) {

            // Software NS is used when forced or when the platform lacks a NoiseSuppressor:
            // headset uses NSModeHeadset, speaker uses NSModeSpeaker, and any other device also
            // uses NSModeHeadset. Otherwise the fixed mode 5 is sent for the device role.
            if ((mSettingsCtrl.getBool(ESetting.ForceSoftwareNS) ||
                    !isNoiseSuppressorAvailable())) {
                // NS mode is dependent to active sound device
                int nsMode;
                if (mHeadsetOn) {
                    nsMode = toNSMode(mSettingsCtrl.
                            getInt(ESetting.NSModeHeadset),
                            ESetting.NSModeHeadset);
                } else {
                    if (mSpeakerOn) {
                        nsMode = toNSMode(mSettingsCtrl.
                                        getInt(ESetting.NSModeSpeaker),
                                ESetting.NSModeSpeaker);
                    } else {
                        nsMode = toNSMode(mSettingsCtrl.
                                        getInt(ESetting.NSModeHeadset),
                                ESetting.NSModeHeadset);
                    }
                }
                mAudio.setNoiseSuppressionMode(
                        mAudioDevice.getRole(), nsMode);
                Log.i(TAG, "SW Noise suppression enabled for : " +
                        mAudioDevice + " role = " + mAudioDevice.getRole() +
                        " Mode is " + nsMode);
            } else{
                mAudio.setNoiseSuppressionMode(
                        mAudioDevice.getRole(),
                        5);
                Log.i(TAG, "HW Noise suppression: is enabled ");
            }
        }
    }

    public void setAudioCaptureDevice(Audio.AudioDeviceInfo audioDevice) {

        // A null device only logs an error; nothing is applied.
        if(audioDevice == null) {

            Log.e(TAG, "Missing Audio device");
        }
        else {
            /*
            Played diagnostics for HW supported effects */
            showHWAudioEffectsSupportedbyDevice();

            // NS, echo, VAD and gain run before mapAudioStates, so they see the headset and
            // speaker flags and the output from the previous mapping. The role they use comes from
            // mAudioDevice, which callers set beforehand.
            setNoiseSuppressionMode();

            setEchoCancellationMode();

            setVad();

            setGainMode();

            mapAudioStates(audioDevice);
            Log.i(TAG,"output device: " +
                    audioDevice.getFriendlyName() + ", role: " +
                    audioDevice.getRole());
            Log.i(TAG, "Audio capture device used is " + mAudioDevice +
                    " role = " + mAudioDevice.getRole());
        }
    }

     /**
      * Reapplies every processing setting to the current device; if none has been chosen yet, it
      * logs an error and does nothing.
      */
     public void setAudioDeviceParameters() {
        setAudioCaptureDevice(mAudioDevice);
     }

    /**
     * Logs the platform's hardware effect support; each probe caches its result, so repeated calls
     * do not probe again.
     */
    public void showHWAudioEffectsSupportedbyDevice() {

       Log.i(TAG, "HW AEC: " +
               (isAcousticEchoCancelerAvailable() ? "supported" : "unsupported"));
       Log.i(TAG, "HW NS: " +
               (isNoiseSuppressorAvailable() ? "supported" : "unsupported"));
       Log.i(TAG, "HW AGC: " +
               (isAutomaticGainControlAvailable() ?
                       "supported" : "unsupported"));
       Log.i(TAG, "HW LowLatency: " +
               (isLowLatencyFeatureAvailable() ?
                       "supported" : "unsupported"));

   }

    public boolean isMicrophoneMuted() {
        return mMicMuted;
    }

    public void setAudioOutput(EPhoneAudioOutput output) {
        Log.i(TAG, "setAudioOutput - " + mAudioManager.getMode() + " "
                + output.name());

        // Picks the first listed device whose role matches the output (speaker 2, bluetooth 4,
        // wired headset and anything else 1) and applies it as a device-list event would. With no
        // list yet or no match, nothing changes. Earpiece and wired headset share role 1, so the
        // first role-1 entry serves both.
        if (mAudioDevices != null) {
            int audioOutputRole;
            switch (output) {
                case eSpeakerPhone:
                    audioOutputRole = 2;
                    break;
                case eBluetooth:
                    audioOutputRole = 4;
                    break;
                case eWiredHeadset:
                    audioOutputRole = 1;
                    break;
                default:
                    audioOutputRole = 1;
            }

            for (Audio.AudioDeviceInfo deviceInfo : mAudioDevices) {
                if (deviceInfo.getRole() == audioOutputRole) {
                    mAudioDevice = deviceInfo;
                    mAudio.setCaptureDevice(mAudioDevice);
                    setAudioCaptureDevice(deviceInfo);
                    return;
                }
            }
        }
    }

    private void setVad () {

        // Sends 1 for the device role when the Vad setting is on and 0 when it is off.
        if (mSettingsCtrl.getBool(ESetting.Vad)) {
            mAudio.setVadMode(
                    mAudioDevice.getRole(),
                    1);
        } else {
            mAudio.setVadMode(
                    mAudioDevice.getRole(),
                    0);
        }
    }

    /**
     * Clears both flags, then derives the output from the role: 1 is earpiece, or wired headset
     * with mHeadsetOn when the name starts with Wired; 2 is speakerphone with mSpeakerOn; 4 is
     * bluetooth; anything else stays eDefault.
     */
    private void mapAudioStates(Audio.AudioDeviceInfo audioDevice) {
        EPhoneAudioOutput output = EPhoneAudioOutput.eDefault;
        mSpeakerOn = false;
        mHeadsetOn = false;

        switch (audioDevice.getRole()) {
            case 1:
                output = EPhoneAudioOutput.eHandsetEarpiece;

                if (audioDevice.getFriendlyName().startsWith("Wired")) {
                    output = EPhoneAudioOutput.eWiredHeadset;
                    mHeadsetOn = true;
                }
                break;
            case 2:
                output = EPhoneAudioOutput.eSpeakerPhone;
                mSpeakerOn = true;
                break;
            case 4:
                output = EPhoneAudioOutput.eBluetooth;
                break;
            default:
                break;
        }

        mController.getPhoneCtrl().getEvents().
                setPhoneAudioOutputVariable(output);
    }

    public void setEchoCancellationMode() {

        // With echo cancellation on, only the forced-software case acts, by turning hardware AEC
        // off; with it off, mode 0 is sent for the device role.
        if (mSettingsCtrl.getBool(ESetting.EchoCancellation)) {

            if (mSettingsCtrl.getBool(ESetting.ForceSoftwareAEC)) {

                // turn off HW if  user force us to use SW AEC
                mAudio.setHardwareEchoCancellationEnabled(false);
                Log.i(TAG, "SW Echo Cancelation enabled for: " +
                        mAudioDevice + " role = " + mAudioDevice.getRole());
            }
        } else {
            mAudio.setEchoCancellationMode(mAudioDevice.getRole(),
                                           0);
        }
    }

    public void start() {
        // Must run before the methods that use mController, mSettingsCtrl, mAudio or
        // mGainSettings. The handler is added before the queries so their result events are
        // received.
        mController = SipStackManager.getInstance().getController();
        mSettingsCtrl = SipStackManager.getInstance().getSettingsCtrl();
        mAudio = SipAudioAndroid.get(PhoneHolder.get());

        mAudioHandler = new AudioHandlerAdapter();
        mAudio.addHandler(mAudioHandler);
        mAudio.queryCodecList();
        mAudio.queryDeviceList();
        setQosMediaAudioValue();
        mSettingsCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.MediaSettings});

        // Fresh empty configs each time, which setGainMode then fills from settings.
        mGainSettings = new Audio.GainSettings();
        mGainSettings.setRxConfig(new Audio.GainSettings.GainConfig());
        mGainSettings.setTxConfig(new Audio.GainSettings.GainConfig());
        mGainSettings.setSpkConfig(new Audio.GainSettings.SpeakerGainConfig());
        setGainMode();
    }

    public void stop() {
        // Detaches from settings and the SDK and clears per-session state, dropping pending mute
        // posts. mAudioDevice and the previous-id list are kept across a later start().
        mSettingsCtrl.detachObserver(this);
        mAudio.removeHandler(mAudioHandler);
        mAudio = null;
        mAudioDevices = null;
        codecs = null;
        onCodecsReady.clear();
        mMicMuted = false;
        mSpeakerOn = false;
        mHandler.removeCallbacksAndMessages(null);

    }

    /*
     * Convert from NS mode to native NS mode
     */
    private int toNSMode(int nsmode, ESetting nsSetting) {

        // Passes 1 to 4 through unchanged and maps any other value to 0.
        int converted = 0;

        switch (nsmode) {
            case 1:
                converted = 1;
                break;
            case 2:
                converted = 2;
                break;
            case 3:
                converted = 3;
                break;
            case 4:
                converted = 4;
                break;
            default:
                break;
        }
        return converted;
    }

    public int playSound(EPhoneAudioOutput output, String filePath, boolean isLooped) {
        // Turns the output into a role with convertAudioOutputToRole and returns the SDK's handle,
        // which stopSound takes.
        Log.d(TAG, "playSound otput: " + output);
        return mAudio.playSound(convertAudioOutputToRole(output), filePath, isLooped);

    }

    public void stopSound(int fileNumber) {
        Log.d(TAG, "stopSound");
        mAudio.stopPlaySound(fileNumber);
    }

    private static int mIsAudioEffectAvailable = -1;
    /**
     * Static caches shared by all instances: -1 means not probed yet, 0 absent, 1 present; the
     * first probe's answer holds for the whole process.
     */
    private static int mIsAcousticEchoCancelerAvailable = -1;
    private static int mIsAutomaticGainControlAvailable = -1;
    private static int mIsNoiseSuppressorAvailable = -1;
    private static int mIsLowLatencyFeatureAvailable = -1;

    /*
     * Determine whether device supports the low-latency audio feature.
     */
    public static boolean isLowLatencyFeatureAvailable() {
        // Asks the package manager once; later calls return the cached answer.
        if (mIsLowLatencyFeatureAvailable == -1) {

            mIsLowLatencyFeatureAvailable = 0;
            if (Utils.getContext().getPackageManager()
                    .hasSystemFeature(
                            PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
                mIsLowLatencyFeatureAvailable = 1;
            }
        }
        return (mIsLowLatencyFeatureAvailable == 1) ? true : false;
    }

    /*
     * Determine whether device supports hardware echo cancellation.
     */
    public static boolean isAcousticEchoCancelerAvailable() {

        // Uses reflection so that a missing class or method, or any failure in the call, leaves
        // the answer at 0 instead of throwing; isAvailable is static, hence the null receiver.
        if (mIsAcousticEchoCancelerAvailable == -1) {
            mIsAcousticEchoCancelerAvailable = 0;
            try {
                Class<?> aecCls = Class.forName("android.media.audiofx.AcousticEchoCanceler");
                Method method = aecCls.getMethod("isAvailable");
                boolean isAEC = (Boolean) method.invoke(null);
                mIsAcousticEchoCancelerAvailable = ((isAEC) ? 1 : 0);
            } catch (Exception e) {
                // nop
            }
        }
        return (mIsAcousticEchoCancelerAvailable == 1) ? true : false;
    }

    /*
     * Determine whether device supports hardware automatic gain control.
     */
    public static boolean isAutomaticGainControlAvailable() {

        // Same cached reflective probe as the echo canceller check.
        if (mIsAutomaticGainControlAvailable == -1) {
            mIsAutomaticGainControlAvailable = 0;
            try {
                Class<?> agcCls = Class.forName("android.media.audiofx.AutomaticGainControl");
                Method method = agcCls.getMethod("isAvailable");
                boolean isAGC = (Boolean) method.invoke(null);
                mIsAutomaticGainControlAvailable = ((isAGC) ? 1 : 0);
            } catch (Exception e) {
                // nop
            }
        }
        return (mIsAutomaticGainControlAvailable == 1) ? true : false;
    }

    /*
     * Determine whether device supports hardware noise suppression.
     */
    public static boolean isNoiseSuppressorAvailable() {

        // Same probe for NoiseSuppressor; when it reports none, setNoiseSuppressionMode falls back
        // to software noise suppression.
        if (mIsNoiseSuppressorAvailable == -1) {
            mIsNoiseSuppressorAvailable = 0;
            try {
                Class<?> nsCls = Class.forName("android.media.audiofx.NoiseSuppressor");
                Method method = nsCls.getMethod("isAvailable");
                boolean isNS = (Boolean) method.invoke(null);
                mIsNoiseSuppressorAvailable = ((isNS) ? 1 : 0);

            } catch (Exception e) {
                // nop
            }
        }

        return (mIsNoiseSuppressorAvailable == 1) ? true : false;
    }
}
