package com.lanvino.common.controller.bluetooth;

import android.content.Context;
import android.media.AudioManager;

/**
 * Operations on Bluetooth SCO audio. Calls that change SCO state rely on the AudioManager supplied
 * by init or setAudioManager.
 */
public interface IBluetoothCtrlActions
{
    /**
     * Initializes the bluetooth controller and turns on bluetooth sco if it is enabled and available.
     */
    public abstract void init(Context context);
    
    /**
     * Returns Audio Manager.
     * @return AudioManager
     */
    public abstract AudioManager getAudioManager();
    
    /**
     * Enables and disables bluetooth sco connection for voice communications.
     * @param isEnable
     */
    public abstract void enable(boolean isEnable);
    
    /**
     * Sets Audio Manager.
     * @param audioManager
     */
    public abstract void setAudioManager(AudioManager audioManager);
    
    /**
     * Checks if Bluetooth is in use and availabale.
     * @return boolean whether Bluetooth is available.
     */
    public abstract boolean isBluetoothAvailable();

    /**
     * @return whether a Bluetooth headset is connected.
     */
    public abstract boolean getHeadsetIsPlugged();
}
