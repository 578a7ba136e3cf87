/*
 * Puts the device's audio routing into a voice-call setup and back again through the platform
 * AudioManager. It picks Bluetooth SCO, earpiece, speakerphone or wired headset from the settings
 * and from the output the phone controller reports. initAudioForCall records the speakerphone
 * state and audio mode once through saveAudioState and sets flags that make repeat calls do
 * nothing until restoreAudioForCall or the Bluetooth teardown restores state and clears them.
 * Speaker changes go through setSpeakerphoneOn, which on some Samsung devices detaches and
 * reattaches the native audio device around the switch. Static helpers pick a per-device mode and
 * stream and probe audiofx effects once by reflection.
 */
package com.lanvino.common.suainterface;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Method;

public class SoundManager
{
	private static final String LOG_TAG= "SoundManager";
	
	/**
	 * Static, so it is shared by all instances; the constructor overwrites it from getInCallMode,
	 * and until then it holds MODE_NORMAL.
	 */
	private static int SOUND_IN_CALL_MODE = AudioManager.MODE_NORMAL;
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IBluetoothCtrlActions mBluetoothCtrl;
	/**
	 * Set once saveAudioState has captured mSpeakerSave and mAudioMode; cleared only by the
	 * restore paths.
	 */
	private boolean mAudioStateSaved= false;
	/**
	 * True once a call setup has been applied; initAudioForCall returns at once while it is set.
	 */
	private boolean mAudioModeSaved= false;
	private AudioManager mAudioManager;
	private boolean mSpeakerSave;
	private int mAudioMode;
	/**
	 * Selects the native detach/reattach path in setSpeakerphoneOn and closeDevice.
	 */
	private boolean mIsBuggySamsung= false;
	
	/**
	 * Tri-state caches for the probes below: -1 not yet probed, 0 absent or probe failed, 1
	 * present.
	 */
	private static int mIsAudioEffectAvailable= -1;
	private static int mIsAcousticEchoCancelerAvailable= -1;
	private static int mIsAutomaticGainControlAvailable= -1;
	private static int mIsNoiseSuppressorAvailable= -1;
	
	static {
		// Runs once when the class loads, before any instance exists or any native method here is
		// called.
		Utils.loadCPLibraries();
	}
	
	public SoundManager(ISettingsCtrlActions settings, IController controller) {
		Log.i(LOG_TAG, "SoundManager constructor on " + Build.MODEL);
		
		mController= controller;
		mSettingsCtrl = settings;
		// A null controller or context is only logged: mBluetoothCtrl and mAudioManager then stay
		// unset rather than the constructor failing.
		if (mController == null) {
			Log.e(LOG_TAG, "Unexpected case: controller==null");
		} else {
			mBluetoothCtrl= BluetoothController.getInstance(mController).getEvents();
			
			if (Utils.getContext() == null) {
				Log.e(LOG_TAG, "Unexpected case: context==null");
			} else {
				mAudioManager= (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
				SOUND_IN_CALL_MODE= getInCallMode();
				if (Utils.isSamsung() && (Build.VERSION.SDK_INT <= 8 || Utils.isSamsungGT5510())) {
					Log.d(LOG_TAG, "Detected buggy Samsung device");
					mIsBuggySamsung= true;
				}
			}
		}
	}

	/**
	 * Does not change the audio mode, only speaker, mute and SCO. Setting mAudioModeSaved here
	 * keeps initAudioForCall from applying the non-Bluetooth setup on top.
	 */
	private void initAudioForCallWithBluetooth()
	{
		Log.i(LOG_TAG, "initAudioForCallWithBluetooth");
		
		saveAudioState();
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		mAudioModeSaved= true;
		
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
	}

	/**
	 * Returns to MODE_NORMAL rather than the saved mAudioMode, and clears both flags so the next
	 * initAudioForCall saves fresh state.
	 */
	private void unsetAudioForCallWithBluetooth()
	{
		Log.i(LOG_TAG, "unsetAudioForCallWithBluetooth");
		
		if(mAudioManager.isBluetoothScoOn()) {
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}
		
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setMicrophoneMute(false);
		mAudioManager.setSpeakerphoneOn(mSpeakerSave);
		mAudioStateSaved= false;
		mAudioModeSaved= false;
	}
	
	/**
	 * Synchronized, together with restoreAudioForCall, so a setup and a teardown cannot interleave
	 * on the same instance.
	 */
	synchronized public void initAudioForCall() {
		if (mAudioModeSaved) {
			return;
		}
		
		// If the Bluetooth setting is on but no device is available, this falls through and leaves
		// any SCO link alone; only with the setting off is SCO torn down.
		if(mSettingsCtrl.getBool(ESetting.UseBluetooth) && mBluetoothCtrl.isBluetoothAvailable()) {
			initAudioForCallWithBluetooth();
			return;
		} else {
			if(!mSettingsCtrl.getBool(ESetting.UseBluetooth)) {
				if(mAudioManager.isBluetoothScoOn()) {
					mAudioManager.setBluetoothScoOn(false);
				}
				mAudioManager.stopBluetoothSco();
			}
			
			// Keeps the first saved values if state was already captured, so the pre-call mode
			// survives a repeated setup.
			saveAudioState();
			Log.d(LOG_TAG, "Set mode audio in call");
			final int sdkVersion= Build.VERSION.SDK_INT;
			// In vibrate ringer mode the mode stays MODE_NORMAL; otherwise MODE_IN_CALL is set
			// first and then the final mode. For example, on a non-MediaPad at GINGERBREAD_MR1 or
			// later the device ends in MODE_IN_COMMUNICATION.
			if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (Utils.getDeviceModel().toUpperCase().startsWith("MEDIAPAD")) {
					if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
					} else {
						mAudioManager.setMode(AudioManager.MODE_IN_CALL);
						mAudioManager.setMode(SOUND_IN_CALL_MODE);
					}
				} else {
					if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
					} else {
						mAudioManager.setMode(AudioManager.MODE_IN_CALL);
						mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
				}
			} else { // sdkVersion<10
				if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				} else {
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					mAudioManager.setMode(SOUND_IN_CALL_MODE);
				}
			}
			
			// With ForceSpeakerFix on and not a Motorola Milestone, this replaces the mode chosen
			// above with MODE_IN_CALL, but only below GINGERBREAD_MR1 or on devices whose name
			// starts with GT-S.
			if (mSettingsCtrl.getBool(ESetting.ForceSpeakerFix) && !Utils.isAnyMotorolaMilestone()) {
			    if (sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
		            Log.d(LOG_TAG, "Applying speakerphone fix for SDK prior to 2.3.3");
	                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
			    } else if (Build.DEVICE.toUpperCase().startsWith("GT-S")) {
					Log.d(LOG_TAG, "Applying speakerphone fix for Samsung GT-S devices");
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			}
			
			// The flag is set last, after the speaker and mute start state is in place.
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMicrophoneMute(false);
			mAudioModeSaved= true;
		}
	}
	
	/**
	 * Picks the teardown by current Bluetooth availability, not by which path initAudioForCall
	 * took. The other branch acts only when both flags are set, so calling this without a prior
	 * setup changes nothing.
	 */
	synchronized public void restoreAudioForCall()
	{
		if( mBluetoothCtrl.isBluetoothAvailable()) {
			unsetAudioForCallWithBluetooth();
		} else {
			if (mAudioStateSaved && mAudioModeSaved) {
				Log.d(LOG_TAG, "Unset audio in call");
				mAudioManager.setMode(mAudioMode);
				mAudioManager.setMicrophoneMute(false);
				mAudioManager.setSpeakerphoneOn(mSpeakerSave);
				
				// STREAM_MUSIC on archos brand devices, STREAM_VOICE_CALL elsewhere, as chosen by
				// getInCallStream.
				int CURRENT_STREAM= getInCallStream();
				
				mAudioManager.setStreamSolo(CURRENT_STREAM, false);
				mAudioStateSaved= false;
				mAudioModeSaved= false;
			}
		}
	}

	/**
	 * Captures only the first time; later calls keep the earlier values until a restore clears
	 * mAudioStateSaved.
	 */
	private void saveAudioState()
	{
		if (!mAudioStateSaved) {
			mSpeakerSave= mAudioManager.isSpeakerphoneOn();
			mAudioMode= mAudioManager.getMode();
			mAudioStateSaved= true;
		}
	}
	
	public void setSpeakerphoneOn(boolean on) {
		String speakerphoneOnOff = "Speakerphone " + ((on)?"On":"Off");
		Log.d(LOG_TAG, speakerphoneOnOff);
		Log.printlnSimplified(6, "Sound", speakerphoneOnOff);
		// On these Samsung devices, switching off reads the mute state from the phone controller,
		// detaches the native device, waits 400 ms, switches, reattaches and then reapplies that
		// mute state. Switching on needs none of this.
		if (mIsBuggySamsung) {
			Log.d(LOG_TAG, "Is Samsung");
			if (on == false) {
				boolean savedmute = false;
				IPhoneCtrlEvents phoneUiCtrl = null;
				if (mController != null) {
					phoneUiCtrl = mController.getPhoneCtrl().getEvents();
					if (phoneUiCtrl != null) {
						savedmute = phoneUiCtrl.isMicrophoneMuted();
					} else {
						Log.e(LOG_TAG, "Unexpected case: phoneUiCtrl == null");
					}
				} else {
					Log.e(LOG_TAG, "Unexpected case: mController == null");
				}
				setNoDevice();
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {}
				mAudioManager.setSpeakerphoneOn(on);
				setDevice(); 
				if (phoneUiCtrl != null) {
				  phoneUiCtrl.setMicrophoneMute(savedmute);
				}
				
			}
			else { //on == true
				mAudioManager.setSpeakerphoneOn(on);
			}
		} else {
			mAudioManager.setSpeakerphoneOn(on);
			
			// After turning the speaker off, routing follows the controller's output. Bluetooth
			// with the setting on restarts SCO through initAudioForCallWithBluetooth. A wired
			// headset gets both speaker and SCO forced off.
			if(!on) {
				if(mController != null) {
					IPhoneCtrlEvents uiCtrl = mController.getPhoneCtrl().getEvents();
					if(uiCtrl.getPhoneAudioOutput()==EPhoneAudioOutput.eBluetooth
							&& mSettingsCtrl.getBool(ESetting.UseBluetooth)) {
						initAudioForCallWithBluetooth();
					} else if (uiCtrl.getPhoneAudioOutput()==EPhoneAudioOutput.eWiredHeadset) {
						if(mAudioManager.isSpeakerphoneOn()) {
							mAudioManager.setSpeakerphoneOn(false);
						}
						if(mAudioManager.isBluetoothScoOn()) {
							mAudioManager.stopBluetoothSco();
							mAudioManager.setBluetoothScoOn(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the new state, the opposite of what AudioManager reported before the call.
	 */
	public boolean toggleSpeakerphone() {
		boolean on;
		if (!mAudioManager.isSpeakerphoneOn()) {
			on = true;
		} else {
			on = false;
		}
		
		setSpeakerphoneOn(on);
		
		return on;
	}
	
	public void resetSpeakerphone() {
		setAudioOutput();
	}
	
	/**
	 * For a wired headset the speaker is set to the opposite state and back, so setSpeakerphoneOn
	 * runs once with each value. For example, with the speaker off: true then false, and the
	 * second call runs the wired-headset cleanup. Other outputs just reassert the current speaker
	 * state.
	 */
	public void setAudioOutput() {
		if(mController != null) {
			IPhoneCtrlEvents uiCtrl = mController.getPhoneCtrl().getEvents();
			if(uiCtrl.getPhoneAudioOutput()==EPhoneAudioOutput.eBluetooth
					&& mSettingsCtrl.getBool(ESetting.UseBluetooth)) {
				initAudioForCallWithBluetooth();
			} else if (uiCtrl.getPhoneAudioOutput()==EPhoneAudioOutput.eWiredHeadset) {
				boolean bSpeakerOn= !mAudioManager.isSpeakerphoneOn();
				setSpeakerphoneOn(bSpeakerOn);
				setSpeakerphoneOn(!bSpeakerOn);
				if(mAudioManager.isBluetoothScoOn()) {
					mAudioManager.stopBluetoothSco();
					mAudioManager.setBluetoothScoOn(false);
				}
			} else if (uiCtrl.getPhoneAudioOutput()==EPhoneAudioOutput.eSpeakerPhone) {
				boolean bSpeakerOn= mAudioManager.isSpeakerphoneOn();
				setSpeakerphoneOn(bSpeakerOn);
			} else {
				boolean bSpeakerOn= mAudioManager.isSpeakerphoneOn();
				setSpeakerphoneOn(bSpeakerOn);
			}
		}
	}
	
	public boolean isSpeakerphoneOn() 
	{
		return mAudioManager.isSpeakerphoneOn();
	}
	
	/**
	 * Skips the Samsung workaround and the output rerouting in setSpeakerphoneOn.
	 */
	public void setSpeakerphoneOnJavaOnly(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
	}
	
	/**
	 * Implemented natively; their boolean results are ignored everywhere in this class.
	 */
	public native boolean setDevice();
	public native boolean setNoDevice();
	
	public void closeDevice() {
		if (mIsBuggySamsung) {
			setNoDevice();
		}
	}
	
	@SuppressWarnings("unused")
	private void shutdown()
	{
		mAudioManager= null;
		mController= null;
	}
	
	/**
	 * Checks run in order and the first match wins, so an sdg brand device gets
	 * MODE_IN_COMMUNICATION whatever Utils.isCompatible says.
	 */
	public static int getInCallMode() 
	{
		if (Build.BRAND.equalsIgnoreCase("sdg")
				|| Utils.isCompatible(11)) 
		{
			return AudioManager.MODE_IN_COMMUNICATION;	
		}
		else if (!Utils.isCompatible(5)) 
		{
			return AudioManager.MODE_IN_CALL;	
		}
		else 
		{
			return AudioManager.MODE_NORMAL;
		}
	}
	
	
	public static int getInCallStream() 
	{
		return ((Build.BRAND.equalsIgnoreCase("archos"))
				? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_VOICE_CALL);
	}

	/**
	 * These settings accessors read and write through mSettingsCtrl and keep no copy here.
	 */
	public int getAudioSource() {
		return mSettingsCtrl.getInt(ESetting.AudioSource);
	}
	
	public void setAudioSource(int audioSource)
	{	
		mSettingsCtrl.set(ESetting.AudioSource,  audioSource) ;
	}

	public int getPlaybackStream() {
		return mSettingsCtrl.getInt(ESetting.PlaybackStream);
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}

	public boolean isNoiseReductionEnabled() {
		return mSettingsCtrl.getBool(ESetting.NoiseReduction);
	}
	
	public boolean isEchoCancelationEnabled() {
		return mSettingsCtrl.getBool(ESetting.EchoCancellation);
	}
	
	public static boolean isAudioEffectAvailable()
	{
		// The cache is set to 0 before the attempt, so a failed class load is remembered and never
		// retried. Only the presence of the class is tested.
		if (mIsAudioEffectAvailable == -1) {
		    mIsAudioEffectAvailable= 0;
			String className = "android.media.audiofx.AudioEffect";
			try {
				Class.forName(className);
				mIsAudioEffectAvailable= 1;
			} catch(Exception e) {
			}
		}
	   	
		return (mIsAudioEffectAvailable == 1);
	}
	
	public static boolean isAcousticEchoCancelerAvailable()
	{
		// Loads the class and calls its static isAvailable; any exception, including a missing
		// class or method, leaves the cached 0.
		if (mIsAcousticEchoCancelerAvailable == -1) {
			mIsAcousticEchoCancelerAvailable= 0;
			try {
				String className = "android.media.audiofx.AcousticEchoCanceler";
				Class<?> myClass = Class.forName(className);
				Method method = myClass.getMethod("isAvailable");
				mIsAcousticEchoCancelerAvailable = ((Boolean)method.invoke(null))?1:0;
			} catch( Exception e ) {
			}
		}
		return (mIsAcousticEchoCancelerAvailable == 1);
	}
	
	 public static boolean isAutomaticGainControlAvailable()
	 {
		 // Same probe-once pattern as the echo canceler check, for AutomaticGainControl.
		 if (mIsAutomaticGainControlAvailable == -1) {
			 mIsAutomaticGainControlAvailable= 0;
			 try {
				 String className = "android.media.audiofx.AutomaticGainControl";
				 Class<?> myClass = Class.forName(className);
				 Method method = myClass.getMethod("isAvailable");
				 mIsAutomaticGainControlAvailable = ((Boolean)method.invoke(null))?1:0;
			 } catch( Exception e ) { }
		}
		 
		return (mIsAutomaticGainControlAvailable == 1);
	}

	public static boolean isNoiseSuppressorAvailable()
	{
		// Same probe-once pattern, for NoiseSuppressor; the cached result is never reset.
		if (mIsNoiseSuppressorAvailable == -1) {
			mIsNoiseSuppressorAvailable= 0;
			try {
				String className = "android.media.audiofx.NoiseSuppressor";
				Class<?> myClass = Class.forName(className);
				Method method = myClass.getMethod("isAvailable");
				mIsNoiseSuppressorAvailable = ((Boolean)method.invoke(null))?1:0;
			} catch( Exception e ) {}
		}
		return (mIsNoiseSuppressorAvailable == 1);
	}
}
