/*
 * Switches the audio mode and route for a call and puts them back afterwards. initAudioForCall
 * records the speakerphone state, audio mode and the main activity's volume-control stream, then
 * sets the call mode, turns the speaker off and unmutes the microphone. restoreAudioForCall
 * reapplies the recorded values, so the two are used as a pair. When mIsSamsung is set, turning
 * the speaker off closes and reopens the native audio device around the route change. Static
 * helpers choose the in-call mode and stream from the device brand.
 */
package com.lanvino.voip.suainterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

public class SoundManager 
{
    private static final String LOG_TAG = "SoundManager";
    private AudioManager mAudioManager;
    private int mAudiModeSave;
    private boolean mSpeakerSave;
    /**
     * While set, saveAudioState skips, so the first recorded state survives until
     * restoreAudioForCall clears it.
     */
    private boolean mAudioStateSaved = false;
    private boolean mAudioModeSaved = false;
    private boolean mIsSamsung = false;
    private int mVolumeControlStream = AudioManager.STREAM_VOICE_CALL;
    private ISettings mSettings;
    /**
     * Static and recomputed by every constructor from getInCallMode, so all instances share the
     * latest value.
     */
    private static int SOUND_IN_CALL_MODE = AudioManager.MODE_NORMAL;

    public SoundManager(ISettings settings)
    {
        mSettings = settings;
        mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
        SOUND_IN_CALL_MODE = getInCallMode();
        Log.i(LOG_TAG, "SoundManager constructor on " + Build.MODEL);
        if (Utils.isSamsung())
        {
            Log.d(LOG_TAG, "Detected Samsung device");
            mIsSamsung = true;
        }
    }
        
    public synchronized void initAudioForCall()
    {
        // Repeated calls do nothing until restoreAudioForCall clears the flag, so the pre-call
        // state is never overwritten.
        if (!mAudioModeSaved)
        {
            saveAudioState();
            Log.d(LOG_TAG,"Set mode audio i.n call");
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            // The mode ends as SOUND_IN_CALL_MODE unless the branch below sets MODE_IN_CALL again.
            mAudioManager.setMode(SOUND_IN_CALL_MODE);
    
            ISettings.MediaSettings ms = new ISettings.MediaSettings();
            ms = mSettings.readMediaSettings(ms);
            // With mBoolForceSpeaker set and Utils.isAnyMotorolaMilestone() false, the final mode
            // is MODE_IN_CALL whatever getInCallMode returned.
            if (ms.mBoolForceSpeaker && !Utils.isAnyMotorolaMilestone())
            {
                Log.d(LOG_TAG, "SPEAKERPHONEFIX is on");
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
                
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMicrophoneMute(false);
            // Requires MainActBase.getTheMainAct() to return the activity; volume keys then adjust
            // the voice-call stream.
            MainActBase.getTheMainAct().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mAudioModeSaved = true;
        }
    }

    private void saveAudioState()
    {
        if (!mAudioStateSaved)
        {
            mSpeakerSave = mAudioManager.isSpeakerphoneOn();
            mAudiModeSave = mAudioManager.getMode();
            mAudioStateSaved = true;
            mVolumeControlStream = MainActBase.getTheMainAct().getVolumeControlStream();
        }
    }

    public void setSpeakerphoneOn(boolean on)
    {
        Log.d(LOG_TAG, "Speakerphone " + (on ? "On" : "Off"));
        if (mIsSamsung)
        {
            Log.d(LOG_TAG, "Is Samsung");
            if (on)
            {
                mAudioManager.setSpeakerphoneOn(on);
            }
            else
            {
                // The phone UI controller of the main activity, as the phone tab reaches it.
                IPhoneUIEvents phoneUi = ((IUIController) MainActBase.getTheMainAct().getUIController())
                        .getPhoneUICBase().getUICtrlEvents();
                // Mute is read before the device is closed and reapplied after setDevice, so the
                // reset keeps it; without a phone UI it is neither read nor restored.
                boolean muteState = false;
                if (phoneUi != null)
                {
                    muteState = phoneUi.isMicrophoneMuted();
                }
                
                setNoDevice();
                
                // The 400 ms pause blocks the calling thread.
                try
                {
                    // Short pause between closing the device and switching the route
                    Thread.sleep(400);
                }
                catch (InterruptedException ex)
                {
                }
                
                mAudioManager.setSpeakerphoneOn(on);
                setDevice();
                if (phoneUi != null)
                {
                    phoneUi.setMicrophoneMute(muteState);
                }
            }            
        }
        else
        {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    public boolean toggleSpeakerphone()
    {
        boolean bSpeakerOn = (!mAudioManager.isSpeakerphoneOn());        
        setSpeakerphoneOn(bSpeakerOn);
        return bSpeakerOn;
    }

    public boolean resetSpeakerphone()
    {
        // Reapplies the current state; with mIsSamsung set and the speaker off this runs the full
        // close, wait and reopen sequence.
        boolean bSpeakerOn = mAudioManager.isSpeakerphoneOn();
        setSpeakerphoneOn(bSpeakerOn);
        return bSpeakerOn;
    }

    public boolean isSpeakerphoneOn()
    {
        return mAudioManager.isSpeakerphoneOn();
    }
    
    /**
     * Skips the native device handling that setSpeakerphoneOn adds when mIsSamsung is set.
     */
    public void setSpeakerphoneOnJavaOnly(boolean on)
    {
        mAudioManager.setSpeakerphoneOn(on);
    }

    public void closeDevice()
    {
        if (mIsSamsung)
        {
            setNoDevice();
        }
    }

    private void shutdown()
    {
    
    }

    public synchronized void restoreAudioForCall()
    {
        // Acts only after a full initAudioForCall; a call without a matching init, or a second
        // call, does nothing.
        if(mAudioStateSaved && mAudioModeSaved)
        {
            Log.d(LOG_TAG,"Unset Audio In call");
            mAudioManager.setMode(mAudiModeSave);
            // The microphone is left unmuted, since its pre-call state was not saved.
            mAudioManager.setMicrophoneMute(false);
            mAudioManager.setSpeakerphoneOn(mSpeakerSave);
            int callStream = getInCallStream();
            mAudioManager.setStreamSolo(callStream, false);
            // Clearing both flags lets the next initAudioForCall record fresh state.
            mAudioStateSaved = false;
            mAudioModeSaved = false;
            MainActBase.getTheMainAct().setVolumeControlStream(mVolumeControlStream);
        }
    }
    
    /**
     * @return audio mode to initialize for calls
     */
    public static int getInCallMode()
    {
        int mode = AudioManager.MODE_NORMAL;

        // A case-insensitive brand match picks MODE_IN_COMMUNICATION; otherwise MODE_IN_CALL when
        // Utils.isCompatible(5) is false and MODE_NORMAL when true.
        if (Build.BRAND.equalsIgnoreCase("sdg"))
        {
            mode = AudioManager.MODE_IN_COMMUNICATION;
        }
        else
        {
            if (!Utils.isCompatible(5))
            {
                mode = AudioManager.MODE_IN_CALL;
            }    
        }

        return mode;
    }
    
    public static int getInCallStream()
    {
        int stream = AudioManager.STREAM_VOICE_CALL;
        
        // One brand, matched ignoring case, uses STREAM_MUSIC instead of STREAM_VOICE_CALL.
        if (Build.BRAND.equalsIgnoreCase("archos"))
        {
            stream = AudioManager.STREAM_MUSIC;
        }

        return stream;
    }
    
    public int getAudioSource()
    {
        ISettings.MediaSettings oms = new ISettings.MediaSettings();
        oms = mSettings.readMediaSettings(oms);
        try
        {
            Integer.valueOf(oms.mStringAudioSource).intValue();
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "Using default input 0");
        }
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }
    
    
    public native boolean setDevice();
    public native boolean setNoDevice();
}
