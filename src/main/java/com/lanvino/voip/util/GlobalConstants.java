/*
 * Shared constants for intents and audio. It holds intent action strings and extra keys for tab
 * selection, notifications, call interception and shutdown, plus notification identifiers and a
 * contact label. It also holds default audio values for clock rate, echo length, mic and speaker
 * gain and input source, with overrides for specific devices that take the place of the general
 * defaults.
 */
package com.lanvino.voip.util;

public class GlobalConstants 
{   
    public static final int EXTRA_VALUE_PHONE_TAB = 1;
    public static final int EXTRA_VALUE_CALL_LOG_TAB = 2;
    
    public static final String EXTRA_KEY_NOTIFICATION_TAB = "tab";
    public static final String EXTRA_KEY_INTERCEPT_NUM = "number";
    
    public static final String INTENT_ACTION_PHONE_TAB = "com.lanvino.voip.action.PHONE_TAB";
    public static final String INTENT_ACTION_NOTIFICATION = "com.lanvino.voip.action.NOTIFICATION";
    public static final String INTENT_ACTION_INTERCEPT = "com.lanvino.voip.action.CALL_INTERCEPT";
    public static final String INTENT_ACTION_ASK = "com.lanvino.voip.action.CALL_ASK";
    
    //Intent to shut down service and dismiss notifications
    public static final String INTENT_ACTION_SYSTEM_SHUTDOWN = "com.lanvino.voip.action.SYSTEM_SHUTDOWN";

    public static final String INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL";
    public static final String INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL";
    
    public static final String CONTACT_EXT_LABEL = "Sip";
    
    //codec related constants
    public static final int DEFAULT_CLOCK_RATE = 16000;
    public static final int DEFAULT_ECHO_LENGTH = 200;
    public static final float DEFAULT_MIC_GAIN = 1.0f;

    //gain related constants
    public static final float DEFAULT_SPK_GAIN = 1.0f;

    //audio device related constants
    public static final int DEFAULT_INPUT_SOURCE = 1; //MediaRecorder.AudioSource.MIC
    
    //Samsung
    public static final int DEFAULT_CLOCK_RATE_SAMSUNG = 16000;
    /**
     * Device override at half the general default gain of 1.0, while the matching clock rate
     * override equals the general default of 16000.
     */
    public static final float DEFAULT_MIC_GAIN_SAMSUNG = 0.5f;
    public static final float DEFAULT_SPK_GAIN_SAMSUNG = 0.5f;
    
    //Motorola Atrix
    public static final int DEFAULT_CLOCK_RATE_MOTOROLA_ATRIX = 22050;
}
