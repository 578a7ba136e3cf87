/*
 * Stores a VoIP client's settings in SharedPreferences and notifies registered observers when they
 * change. The constructor fills one map per setting group, each mapping a string resource id to
 * its preference key text. Read methods copy stored values, or hard-coded fallbacks, into an
 * object the caller supplies and return that same object. Write methods stage values on one shared
 * editor and commit. Change callbacks are routed to the first group whose map holds the changed
 * key, then passed to each observer whose flag mask includes that group. The static
 * setDefaultValues seeds resource defaults once, guarded by a marker key.
 */
package com.lanvino.voip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.IController;
import com.lanvino.common.controller.IControllerObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A single instance holds one store and one editor for its whole life. Read methods never allocate
 * a result object: they fill the caller's object field by field and hand it back, so callers pass
 * an object in even when they only want the values.
 */
public class Settings implements ISettings, SharedPreferences.OnSharedPreferenceChangeListener, IControllerObserver {

	/**
	 * Each constant is a string resource id, not a key. The group maps turn it into key text:
	 * mCallMap.get(CALL_ALLOW_3G) yields the text of Allow3gCalls_PrefKey, which readCallSettings
	 * passes to getBoolean with fallback false.
	 */
	private final static int CALL_ALLOW_3G = R.string.Allow3gCalls_PrefKey;
	private static final int CALL_PLAY_RINGTONE = R.string.PlayRingtone_PrefKey;
	private final static int CALL_VIBRATE = R.string.Vibrate_PrefKey;
	private final static int CALL_RINGTONE = R.string.Ringtone_PrefKey;
	private final static int CALL_INTERCEPT = R.string.CallIntercept_PrefKey;
	private final static int CALL_DTMF = R.string.Dtmf_PrefKey;

	/**
	 * Three dial-plan slots, each holding a match, remove and add triple. readCallSettings reads
	 * them in slot order 1, 2, 3, and none of the nine keys is in the restart list.
	 */
	private final static int CALL_REPLACE_PLUS = R.string.ReplacePlus_PrefKey;
	private static final int CALL_MATCH_NUM1 = R.string.MatchNum1_PrefKey;
	private static final int CALL_REMOVE_PREF1 = R.string.RemovePrefix1_PrefKey;
	private static final int CALL_ADD_PREF1 = R.string.AddPrefix1_PrefKey;
	private static final int CALL_MATCH_NUM2 = R.string.MatchNum2_PrefKey;
	private static final int CALL_REMOVE_PREF2 = R.string.RemovePrefix2_PrefKey;
	private static final int CALL_ADD_PREF2 = R.string.AddPrefix2_PrefKey;
	private static final int CALL_MATCH_NUM3 = R.string.MatchNum3_PrefKey;
	private static final int CALL_REMOVE_PREF3 = R.string.RemovePrefix3_PrefKey;
	private static final int CALL_ADD_PREF3 = R.string.AddPrefix3_PrefKey;

	/**
	 * Traversal keys. Seven of these nine are in the restart list; GlobalIP and SingleReg are not.
	 */
	private final static int TRAV_STRATEGY = R.string.TravStrategy_PrefKey;
	private final static int TRAV_STUN = R.string.Stun_PrefKey;
	private final static int TRAV_STUN3G = R.string.Stun3G_PrefKey;
	private final static int TRAV_STUN_SRV = R.string.StunSrv_PrefKey;
	private final static int TRAV_ICE = R.string.ICE_PrefKey;
	private final static int TRAV_ICE3G = R.string.ICE3G_PrefKey;
	private final static int TRAV_DNS = R.string.DnsSrv_PrefKey;
	private final static int TRAV_GLOBAL_IP = R.string.GlobalIP_PrefKey;
	private final static int TRAV_SINGLE_REG = R.string.SingleReg_PrefKey;

	private final static int REG_INTERVAL = R.string.RegInterval_PrefKey;

	/**
	 * Media keys. Only VAD, QoS, noise reduction, echo cancellation and the two gains are in the
	 * restart list. The clock rate, audio source, speakerphone and both FixApplied keys change
	 * without flagging a restart.
	 */
	private final static int MEDIA_VAD = R.string.Vad_PrefKey;
	private final static int MEDIA_QOS = R.string.Qos_PrefKey;
	private final static int MEDIA_NOISE_REDUCTION = R.string.NoiseReduction_PrefKey;
	private final static int MEDIA_ECHO_CANCELLATION = R.string.EchoCancellation_PrefKey;
	private static final int MEDIA_CLOCK_RATE = R.string.SampleClockRate_PrefKey;
	private static final int MEDIA_CLOCK_RATE_FIX_APPLIED = R.string.SampleClockRateFixApplied_PrefKey;
	private static final int MEDIA_MIC_GAIN = R.string.MicrophoneGain_PrefKey;
	private static final int MEDIA_SPK_GAIN = R.string.SpeakerGain_PrefKey;
	private final static int MEDIA_FORCE_SPEAKER = R.string.ForceSpeakerphoneFix_PrefKey;
	private final static int MEDIA_AUDIO_SOURCE = R.string.AudioInputSource_PrefKey;
	private final static int MEDIA_AUDIO_SOURCE_FIX_APPLIED = R.string.AudioInputSourceFixApplied_PrefKey;

	/**
	 * Transport and encryption keys are only read in this class, with enum fallbacks.
	 */
	private static final int TRANS_SIP_TRANS_TYPE = R.string.SipTransport_PrefKey;
	private final static int TRANS_ENCRYPT_AUDIO = R.string.EncryptAudio_PrefKey;

	/**
	 * Each codec has a separate Wi-Fi key. All fourteen codec keys, including both HigherPriority
	 * keys, are in the restart list.
	 */
	private final static int CODEC_G711 = R.string.G711_PrefKey;
	private final static int CODEC_G711A = R.string.G711a_PrefKey;
	private final static int CODEC_G711_WIFI = R.string.G711_Wifi_PrefKey;
	private final static int CODEC_G711A_WIFI = R.string.G711a_Wifi_PrefKey;
	private final static int CODEC_G722 = R.string.G722_PrefKey;
	private final static int CODEC_G722_WIFI = R.string.G722_Wifi_PrefKey;
	private final static int CODEC_GSM = R.string.GSM_PrefKey;
	private final static int CODEC_GSM_WIFI = R.string.GSM_Wifi_PrefKey;
	private final static int CODEC_ILBC = R.string.ILBC_PrefKey;
	private final static int CODEC_ILBC_WIFI = R.string.ILBC_Wifi_PrefKey;
	private final static int CODEC_G729 = R.string.G729_PrefKey;
	private final static int CODEC_G729_WIFI = R.string.G729_Wifi_PrefKey;
	private final static int CODEC_HIGH_PRIORITY = R.string.HigherPriority_PrefKey;
	private final static int CODEC_HIGH_PRIORITY_WIFI = R.string.HigherPriority_Wifi_PrefKey;

	/**
	 * The Wi-Fi lock key is the whole Other group. writeOtherSettings follows its commit with an
	 * Other-group event.
	 */
	private final static int OTHER_WIFI_LOCK = R.string.WifiLock_PrefKey;

	/**
	 * These keys sit in mHiddenMap, which onSharedPreferenceChanged does not check, so a change to
	 * them fires no group event.
	 */
	private final static int HIDDEN_EULA_DONT_SHOW = R.string.EulaDontShow_PrefKey;
	private final static int HIDDEN_EULA_ACCEPTED = R.string.EulaAccepted_PrefKey;

	/**
	 * Used with Android's Log by setDefaultValues. The other methods log through the project's own
	 * Log class with their own tags.
	 */
	private final static String LOG_TAG = "Sett";
	private final static String LOG_CLASS = "Settings::";

	/**
	 * SIP protocol keys. Both are in the restart list and both read true when absent.
	 */
	private final static int ENABLE_RPORT = R.string.SupportRport_PrefKey;
	private final static int ENABLE_PRACK = R.string.SupportPrack_PrefKey;

	/**
	 * These fields hold key texts, not the user's values. readLoginSettings and writeLoginSettings
	 * use them as keys for the login fields, and none of them is in a group map.
	 */
	private final String mStrDisplayName;
	private final String mStrUserName;
	private final String mStrPassword;
	private final String mStrSipDomain;
	private final String mStrVoiceMail;
	private final String mStrAuthName;
	private final String mStrOutProxy;
	private final String mStrRegInterval;
	private final String mStrUseTelUri;
	/**
	 * Key texts for the comm-log last user and timestamp, assigned once near the end of the
	 * constructor.
	 */
	private String mCommLogLastUser_PrefKey;
	private String mCommLogTimeStamp_PrefKey;

	/**
	 * Observer registrations in subscription order, at most one per observer identity.
	 * fireOnSettingsChangedEvent walks them in this order.
	 */
	private LinkedList<Listener> mListeners = new LinkedList<Listener>();
	/**
	 * Assigned in initializeSettings, which the constructor calls last, so every read and write
	 * method relies on construction having finished.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * One editor shared by all write methods. Values staged by one method are written by whichever
	 * commit runs next on this editor, so staging and committing must not be split across callers
	 * unintentionally.
	 */
	private SharedPreferences.Editor mSharedPreferencesEditor;
	/**
	 * The constructor reads every key text through this context before the store exists.
	 */
	private Context context;
	private IController mController;

	/**
	 * Per-group maps from resource id to key text, with two uses: id lookups in the read and write
	 * methods, and containsValue checks by key text in onSharedPreferenceChanged to find a changed
	 * key's group.
	 */
	private Map<Integer, String> mCallMap;
	private Map<Integer, String> mTravStratMap;
	private Map<Integer, String> mMediaMap;
	private Map<Integer, String> mTransEncryptMap;
	private Map<Integer, String> mCodecMap;
	private Map<Integer, String> mSipMap;
	private Map<Integer, String> mOtherMap;
	private Map<Integer, String> mHiddenMap;

	private boolean mbDontFireOnSettingsChangedEvent = false;
	
	/**
	 * Key texts whose change sets restartRequired in onSharedPreferenceChanged, unless
	 * LicenseUtil.provisionFromServer() returns true. The shown code only calls contains on this
	 * list, so entry order has no effect.
	 */
	private ArrayList<CharSequence> mPrefChangesRequireRestart;
	
	/**
	 * Builds every key text before the store is opened. Each getText result is cast to String, so
	 * these resources must be plain text: a styled resource returns a CharSequence that is not a
	 * String, and the cast throws ClassCastException.
	 */
	public Settings(IController controller) {
		this.context = controller.getContext();
		mStrDisplayName = (String) context.getText(R.string.DisplayName_PrefKey);
		mStrUserName = (String) context.getText(R.string.UserName_PrefKey);
		mStrPassword = (String) context.getText(R.string.Password_PrefKey);
		mStrSipDomain = (String) context.getText(R.string.Domain_PrefKey);
		mStrVoiceMail = (String) context.getText(R.string.VMNumber_PrefKey);
		mStrAuthName = (String) context.getText(R.string.AuthName_PrefKey);
		mStrOutProxy = (String) context.getText(R.string.OutProxy_PrefKey);
		mStrRegInterval = (String) context.getText(R.string.RegInterval_PrefKey);
		mStrUseTelUri = (String) context.getText(R.string.TelUri_PrefKey);

		// Sixteen call keys, including the ringtone and the three dial-plan slots. Only
		// Allow3gCalls and Dtmf from this group appear in the restart list.
		mCallMap = new HashMap<Integer, String>();
		mCallMap.put(R.string.Allow3gCalls_PrefKey, (String) context.getText(R.string.Allow3gCalls_PrefKey));
		mCallMap.put(R.string.PlayRingtone_PrefKey, (String) context.getText(R.string.PlayRingtone_PrefKey));
		mCallMap.put(R.string.Vibrate_PrefKey, (String) context.getText(R.string.Vibrate_PrefKey));
		mCallMap.put(R.string.Ringtone_PrefKey, (String) context.getText(R.string.Ringtone_PrefKey));
		mCallMap.put(R.string.ReplacePlus_PrefKey, (String) context.getText(R.string.ReplacePlus_PrefKey));
		mCallMap.put(R.string.CallIntercept_PrefKey, (String) context.getText(R.string.CallIntercept_PrefKey));
		mCallMap.put(R.string.MatchNum1_PrefKey, (String) context.getText(R.string.MatchNum1_PrefKey));
		mCallMap.put(R.string.RemovePrefix1_PrefKey, (String) context.getText(R.string.RemovePrefix1_PrefKey));
		mCallMap.put(R.string.AddPrefix1_PrefKey, (String) context.getText(R.string.AddPrefix1_PrefKey));
		mCallMap.put(R.string.MatchNum2_PrefKey, (String) context.getText(R.string.MatchNum2_PrefKey));
		mCallMap.put(R.string.RemovePrefix2_PrefKey, (String) context.getText(R.string.RemovePrefix2_PrefKey));
		mCallMap.put(R.string.AddPrefix2_PrefKey, (String) context.getText(R.string.AddPrefix2_PrefKey));
		mCallMap.put(R.string.MatchNum3_PrefKey, (String) context.getText(R.string.MatchNum3_PrefKey));
		mCallMap.put(R.string.RemovePrefix3_PrefKey, (String) context.getText(R.string.RemovePrefix3_PrefKey));
		mCallMap.put(R.string.AddPrefix3_PrefKey, (String) context.getText(R.string.AddPrefix3_PrefKey));
		mCallMap.put(R.string.Dtmf_PrefKey, (String) context.getText(R.string.Dtmf_PrefKey));

		// A change to any of these keys routes to the TravStrategy group event.
		mTravStratMap = new HashMap<Integer, String>();
		mTravStratMap.put(R.string.TravStrategy_PrefKey, (String) context.getText(R.string.TravStrategy_PrefKey));
		mTravStratMap.put(R.string.Stun_PrefKey, (String) context.getText(R.string.Stun_PrefKey));
		mTravStratMap.put(R.string.Stun3G_PrefKey, (String) context.getText(R.string.Stun3G_PrefKey));
		mTravStratMap.put(R.string.StunSrv_PrefKey, (String) context.getText(R.string.StunSrv_PrefKey));
		mTravStratMap.put(R.string.ICE_PrefKey, (String) context.getText(R.string.ICE_PrefKey));
		mTravStratMap.put(R.string.ICE3G_PrefKey, (String) context.getText(R.string.ICE3G_PrefKey));
		mTravStratMap.put(R.string.DnsSrv_PrefKey, (String) context.getText(R.string.DnsSrv_PrefKey));
		mTravStratMap.put(R.string.GlobalIP_PrefKey, (String) context.getText(R.string.GlobalIP_PrefKey));
		mTravStratMap.put(R.string.SingleReg_PrefKey, (String) context.getText(R.string.SingleReg_PrefKey));

		// Eleven media keys. All of them are staged together by writeMediaSettings.
		mMediaMap = new HashMap<Integer, String>();
		mMediaMap.put(R.string.Vad_PrefKey, (String) context.getText(R.string.Vad_PrefKey));
		mMediaMap.put(R.string.Qos_PrefKey, (String) context.getText(R.string.Qos_PrefKey));
		mMediaMap.put(R.string.NoiseReduction_PrefKey, (String) context.getText(R.string.NoiseReduction_PrefKey));
		mMediaMap.put(R.string.EchoCancellation_PrefKey, (String) context.getText(R.string.EchoCancellation_PrefKey));
		mMediaMap.put(R.string.SampleClockRate_PrefKey, (String) context.getText(R.string.SampleClockRate_PrefKey));
		mMediaMap.put(R.string.SampleClockRateFixApplied_PrefKey, (String) context.getText(R.string.SampleClockRateFixApplied_PrefKey));
		mMediaMap.put(R.string.MicrophoneGain_PrefKey, (String) context.getText(R.string.MicrophoneGain_PrefKey));
		mMediaMap.put(R.string.SpeakerGain_PrefKey, (String) context.getText(R.string.SpeakerGain_PrefKey));
		mMediaMap.put(R.string.ForceSpeakerphoneFix_PrefKey, (String) context.getText(R.string.ForceSpeakerphoneFix_PrefKey));
		mMediaMap.put(R.string.AudioInputSource_PrefKey, (String) context.getText(R.string.AudioInputSource_PrefKey));
		mMediaMap.put(R.string.AudioInputSourceFixApplied_PrefKey, (String) context.getText(R.string.AudioInputSourceFixApplied_PrefKey));

		// Two transport keys. Neither is in the restart list.
		mTransEncryptMap = new HashMap<Integer, String>();
		mTransEncryptMap.put(R.string.SipTransport_PrefKey, (String) context.getText(R.string.SipTransport_PrefKey));
		mTransEncryptMap.put(R.string.EncryptAudio_PrefKey, (String) context.getText(R.string.EncryptAudio_PrefKey));

		// Seven keys for the mobile network and seven matching Wi-Fi keys.
		mCodecMap = new HashMap<Integer, String>();
		mCodecMap.put(R.string.G711_PrefKey, (String) context.getText(R.string.G711_PrefKey));
		mCodecMap.put(R.string.G711a_PrefKey, (String) context.getText(R.string.G711a_PrefKey));
		mCodecMap.put(R.string.GSM_PrefKey, (String) context.getText(R.string.GSM_PrefKey));
		mCodecMap.put(R.string.ILBC_PrefKey, (String) context.getText(R.string.ILBC_PrefKey));
		mCodecMap.put(R.string.G729_PrefKey, (String) context.getText(R.string.G729_PrefKey));
		mCodecMap.put(R.string.G722_PrefKey, (String) context.getText(R.string.G722_PrefKey));
		mCodecMap.put(R.string.HigherPriority_PrefKey, (String) context.getText(R.string.HigherPriority_PrefKey));
		mCodecMap.put(R.string.G711_Wifi_PrefKey, (String) context.getText(R.string.G711_Wifi_PrefKey));
		mCodecMap.put(R.string.G711a_Wifi_PrefKey, (String) context.getText(R.string.G711a_Wifi_PrefKey));
		mCodecMap.put(R.string.GSM_Wifi_PrefKey, (String) context.getText(R.string.GSM_Wifi_PrefKey));
		mCodecMap.put(R.string.ILBC_Wifi_PrefKey, (String) context.getText(R.string.ILBC_Wifi_PrefKey));
		mCodecMap.put(R.string.G729_Wifi_PrefKey, (String) context.getText(R.string.G729_Wifi_PrefKey));
		mCodecMap.put(R.string.G722_Wifi_PrefKey, (String) context.getText(R.string.G722_Wifi_PrefKey));
		mCodecMap.put(R.string.HigherPriority_Wifi_PrefKey, (String) context.getText(R.string.HigherPriority_Wifi_PrefKey));

		// Checked last in onSharedPreferenceChanged, after the Other map.
		mSipMap = new HashMap<Integer, String>();
		mSipMap.put(R.string.SupportRport_PrefKey, (String) context.getText(R.string.SupportRport_PrefKey));
		mSipMap.put(R.string.SupportPrack_PrefKey, (String) context.getText(R.string.SupportPrack_PrefKey));

		mOtherMap = new HashMap<Integer, String>();
		mOtherMap.put(R.string.WifiLock_PrefKey, (String) context.getText(R.string.WifiLock_PrefKey));

		// Built here but never passed to containsValue in onSharedPreferenceChanged.
		mHiddenMap = new HashMap<Integer, String>();
		mHiddenMap.put(R.string.EulaDontShow_PrefKey, (String) context.getText(R.string.EulaDontShow_PrefKey));
		mHiddenMap.put(R.string.EulaAccepted_PrefKey, (String) context.getText(R.string.EulaAccepted_PrefKey));
		
		// Preferences whose change requires restarting the application
		mPrefChangesRequireRestart = new ArrayList<CharSequence>();
		// Thirty-one key texts, stored as CharSequence exactly as getText returns them. contains()
		// then matches a changed key against them with equals.
		mPrefChangesRequireRestart.add(context.getText(R.string.Allow3gCalls_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.Dtmf_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.TravStrategy_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.Stun_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.Stun3G_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.StunSrv_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.ICE_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.ICE3G_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.DnsSrv_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.Vad_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.Qos_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.NoiseReduction_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.EchoCancellation_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.MicrophoneGain_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.SpeakerGain_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G711_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G711a_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.GSM_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.ILBC_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G729_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G722_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.HigherPriority_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G711_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G711a_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.GSM_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.ILBC_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G729_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.G722_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.HigherPriority_Wifi_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.SupportRport_PrefKey));
		mPrefChangesRequireRestart.add(context.getText(R.string.SupportPrack_PrefKey));
				
		
		// These two keys live in no group map, so comm-log changes never produce a group event.
		mCommLogLastUser_PrefKey = (String) context.getText(R.string.CommLogLastUser_PrefKey);
		mCommLogTimeStamp_PrefKey = (String) context.getText(R.string.CommLogTimestamp_PrefKey);
		mController = controller;
		// This call must stay last. initializeSettings looks up the ringtone key in mCallMap and
		// registers this object for change callbacks, and those callbacks read every group map and
		// the restart list.
		initializeSettings(mController);
	}

	/**
	 * Takes no action when the controller shuts down.
	 */
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {

	}

	
	/**
	 * Static, so it can run before any Settings object exists. It opens the default
	 * SharedPreferences from PreferenceManager itself.
	 */
	public static void setDefaultValues(Context context) {
		Log.d(LOG_TAG, LOG_CLASS + "setDefaultValues() start");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The marker key is stored in the same commit as the defaults. A store that already has
		// the marker is left untouched, including values the user has changed since.
		if (prefs.getBoolean("_has_set_default_values", false)) {
			Log.d(LOG_TAG, LOG_CLASS + "setDefaultValues() exit");
			return;
		}

		// All puts below stay staged on this local editor until the single commit at the end.
		SharedPreferences.Editor editor = prefs.edit();

		// Defaults come from bool and string resources. Keys not seeded here, such as the
		// ringtone, dial plans, clock rate, audio source and transport type, fall back to the
		// values hard-coded in the read methods.
		Resources res = context.getResources();

		// Call settings
		editor.putBoolean(res.getString(R.string.Allow3gCalls_PrefKey), res.getBoolean(R.bool.Allow3gCalls_Default));
		editor.putBoolean(res.getString(R.string.PlayRingtone_PrefKey), res.getBoolean(R.bool.PlayRingtone_Default));
		editor.putBoolean(res.getString(R.string.Vibrate_PrefKey), res.getBoolean(R.bool.Vibrate_Default));
		editor.putString(res.getString(R.string.CallIntercept_PrefKey), res.getString(R.string.CallIntercept_Default));
		editor.putBoolean(res.getString(R.string.WifiLock_PrefKey), res.getBoolean(R.bool.WifiLock_Default));
		// AutoStartOnBoot is seeded but belongs to no group map, so its later changes fire no
		// group event.
		editor.putBoolean(res.getString(R.string.AutoStartOnBoot_PrefKey), res.getBoolean(R.bool.AutoStartOnBoot_Default));

		editor.putString(res.getString(R.string.Dtmf_PrefKey), res.getString(R.string.Dtmf_Default));

		// Traversal strategy
		editor.putString(res.getString(R.string.TravStrategy_PrefKey), res.getString(R.string.TravStrategy_Default));
		editor.putBoolean(res.getString(R.string.Stun_PrefKey), res.getBoolean(R.bool.Stun_Default));
		editor.putBoolean(res.getString(R.string.Stun3G_PrefKey), res.getBoolean(R.bool.Stun3G_Default));
		editor.putBoolean(res.getString(R.string.ICE_PrefKey), res.getBoolean(R.bool.ICE_Default));
		editor.putBoolean(res.getString(R.string.ICE3G_PrefKey), res.getBoolean(R.bool.ICE3G_Default));
		editor.putBoolean(res.getString(R.string.DnsSrv_PrefKey), res.getBoolean(R.bool.DnsSrv_Default));
		editor.putString(res.getString(R.string.StunSrv_PrefKey), res.getString(R.string.StunSrv_Default));

		// Media settings
		editor.putBoolean(res.getString(R.string.Vad_PrefKey), res.getBoolean(R.bool.Vad_Default));
		editor.putBoolean(res.getString(R.string.Qos_PrefKey), res.getBoolean(R.bool.Qos_Default));
		editor.putBoolean(res.getString(R.string.NoiseReduction_PrefKey), res.getBoolean(R.bool.NoiseReduction_Default));
		editor.putBoolean(res.getString(R.string.EchoCancellation_PrefKey), res.getBoolean(R.bool.EchoCancellation_Default));
		editor.putString(res.getString(R.string.MicrophoneGain_PrefKey), res.getString(R.string.MicrophoneGain_Default));
		editor.putString(res.getString(R.string.SpeakerGain_PrefKey), res.getString(R.string.SpeakerGain_Default));

		// Codec settings
		editor.putBoolean(res.getString(R.string.G711_PrefKey), res.getBoolean(R.bool.G711_Default));
		editor.putBoolean(res.getString(R.string.G711a_PrefKey), res.getBoolean(R.bool.G711a_Default));
		editor.putBoolean(res.getString(R.string.G722_PrefKey), res.getBoolean(R.bool.G722_Default));
		editor.putBoolean(res.getString(R.string.GSM_PrefKey), res.getBoolean(R.bool.GSM_Default));
		editor.putBoolean(res.getString(R.string.ILBC_PrefKey), res.getBoolean(R.bool.ILBC_Default));
		editor.putBoolean(res.getString(R.string.G729_PrefKey), res.getBoolean(R.bool.G729_Default));
		editor.putBoolean(res.getString(R.string.HigherPriority_PrefKey), res.getBoolean(R.bool.HigherPriority_Default));
		editor.putBoolean(res.getString(R.string.G711_Wifi_PrefKey), res.getBoolean(R.bool.G711_Wifi_Default));
		editor.putBoolean(res.getString(R.string.G711a_Wifi_PrefKey), res.getBoolean(R.bool.G711a_Wifi_Default));
		editor.putBoolean(res.getString(R.string.G722_Wifi_PrefKey), res.getBoolean(R.bool.G722_Wifi_Default));
		editor.putBoolean(res.getString(R.string.GSM_Wifi_PrefKey), res.getBoolean(R.bool.GSM_Wifi_Default));
		editor.putBoolean(res.getString(R.string.ILBC_Wifi_PrefKey), res.getBoolean(R.bool.ILBC_Wifi_Default));
		editor.putBoolean(res.getString(R.string.G729_Wifi_PrefKey), res.getBoolean(R.bool.G729_Wifi_Default));
		editor.putBoolean(res.getString(R.string.HigherPriority_Wifi_PrefKey), res.getBoolean(R.bool.HigherPriority_Wifi_Default));

		// Speakerphone fix and SIP settings
		editor.putBoolean(res.getString(R.string.ForceSpeakerphoneFix_PrefKey),
				res.getBoolean(R.bool.ForceSpeakerphoneFix_Default));
		editor.putBoolean(res.getString(R.string.SupportRport_PrefKey), res.getBoolean(R.bool.SupportRport_Default));
		editor.putBoolean(res.getString(R.string.SupportPrack_PrefKey), res.getBoolean(R.bool.SupportPrack_Default));

		// log settings
		editor.putBoolean(res.getString(R.string.VerboseLogging_PrefKey), res.getBoolean(R.bool.VerboseLogging_Default));

		// The marker is written last among the puts, but it lands in the same commit as every
		// default above.
		editor.putBoolean("_has_set_default_values", true);
		// commit is synchronous and returns false when writing fails. That result is only logged,
		// and the method still returns normally.
		if (editor.commit() == false) {
			Log.e("Settings::setDefaultValues", "commit failed!");
		}

		Log.d(LOG_TAG, LOG_CLASS + "setDefaultValues() end");
	}

	/**
	 * Every login field is a string that falls back to an empty string, except the tel-URI flag,
	 * which falls back to false. A never-configured account therefore reads as blanks.
	 */
	@Override
	public LoginSettings readLoginSettings(LoginSettings loginSettingsToRead) {
		loginSettingsToRead.mStrDisplayName = mSharedPreferences.getString(mStrDisplayName, "");
		loginSettingsToRead.mStrUserName = mSharedPreferences.getString(mStrUserName, "");
		loginSettingsToRead.mStrPassword = mSharedPreferences.getString(mStrPassword, "");
		loginSettingsToRead.mStrSipDomain = mSharedPreferences.getString(mStrSipDomain, "");
		loginSettingsToRead.mStrVoiceMail = mSharedPreferences.getString(mStrVoiceMail, "");
		loginSettingsToRead.mStrAuthName = mSharedPreferences.getString(mStrAuthName, "");
		loginSettingsToRead.mStrOutProxy = mSharedPreferences.getString(mStrOutProxy, "");
		loginSettingsToRead.mStrRegInterval = mSharedPreferences.getString(mStrRegInterval, "");
		// The tel-URI setting is the only boolean among the login values.
		loginSettingsToRead.mBoolUseTelUri = mSharedPreferences.getBoolean(mStrUseTelUri, false);
		return loginSettingsToRead;
	}

	/**
	 * Stages nine login values and commits them, together with anything other methods left staged
	 * on the shared editor. A failed commit is logged, not reported to the caller.
	 */
	@Override
	public void writeLoginSettings(LoginSettings loginSettingsToWrite) {
		mSharedPreferencesEditor.putString(mStrDisplayName, loginSettingsToWrite.mStrDisplayName);
		mSharedPreferencesEditor.putString(mStrUserName, loginSettingsToWrite.mStrUserName);
		mSharedPreferencesEditor.putString(mStrPassword, loginSettingsToWrite.mStrPassword);
		mSharedPreferencesEditor.putString(mStrSipDomain, loginSettingsToWrite.mStrSipDomain);
		mSharedPreferencesEditor.putString(mStrVoiceMail, loginSettingsToWrite.mStrVoiceMail);
		mSharedPreferencesEditor.putString(mStrAuthName, loginSettingsToWrite.mStrAuthName);
		mSharedPreferencesEditor.putString(mStrOutProxy, loginSettingsToWrite.mStrOutProxy);
		mSharedPreferencesEditor.putString(mStrRegInterval, loginSettingsToWrite.mStrRegInterval);
		mSharedPreferencesEditor.putBoolean(mStrUseTelUri, loginSettingsToWrite.mBoolUseTelUri);
		mbDontFireOnSettingsChangedEvent = true;
		boolean bRetVal = mSharedPreferencesEditor.commit();
		mbDontFireOnSettingsChangedEvent = false;
		if (bRetVal == false) {
			com.lanvino.common.util.Log.e("Settings::writeLoginSettings", "commit didn't succeed !");
		}
	}

	/**
	 * These generic accessors take raw key texts, not resource ids. The write forms commit
	 * immediately and return commit's result, which is true when the store was written.
	 */
	@Override
	public Boolean writeStringSetting(String key, String value) {
		mSharedPreferencesEditor.putString(key, value);
		return (mSharedPreferencesEditor.commit());
	}

	/**
	 * No key translation happens here: the key is used exactly as given, and defaultValue is
	 * returned when it is absent.
	 */
	@Override
	public String readStringSetting(String key, String defaultValue) {
		return mSharedPreferences.getString(key, defaultValue);
	}

	@Override
	public Boolean writeBooleanSetting(String key, Boolean value) {
		mSharedPreferencesEditor.putBoolean(key, value);
		return (mSharedPreferencesEditor.commit());
	}

	@Override
	public Boolean readBooleanSetting(String key, Boolean defaultValue) {
		// A null defaultValue is unboxed for getBoolean and throws NullPointerException.
		return mSharedPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * Opens the store from the controller's context, registers this object for change callbacks,
	 * and only then creates the editor that all write methods share.
	 */
	private void initializeSettings(IController controller) {
		mSharedPreferences = new BriaSharedPreferences(controller.getContext());
		// From this point, each changed key reaches onSharedPreferenceChanged, which relies on the
		// maps the constructor has already filled.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		mSharedPreferencesEditor = mSharedPreferences.edit();

		// The text of the system default ringtone URI is returned when the ringtone key is absent.
		String ringtoneUri = mSharedPreferences.getString(mCallMap.get(Settings.CALL_RINGTONE),
				android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
		if (ringtoneUri == android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString()) {
			mSharedPreferencesEditor.putString(mCallMap.get(Settings.CALL_RINGTONE),
					android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
			mSharedPreferencesEditor.commit();
		}
	}

	/**
	 * Observers are compared by identity. A second subscription of the same observer returns false
	 * and keeps its original flag mask. Otherwise the LinkedList add returns true.
	 */
	@Override
	public boolean subscribeSettingsObserver(ISettingsObserver settingsObserver, int settingsGroup) {
		boolean bRetVal;

		for (Listener listener : mListeners) {
			if (listener.mSettingsObserver == settingsObserver) {
				com.lanvino.common.util.Log.e("Settings:subscribeSettingsObserver()", "someone tries two times to subscribe itself");
				bRetVal = false;
				return bRetVal;
			}
		}

		// The mask is stored unchecked, so a mask of 0 subscribes an observer that no group event
		// ever reaches.
		bRetVal = mListeners.add(new Listener(settingsObserver, settingsGroup));

		return bRetVal;
	}

	/**
	 * Removes the first registration with this identity and returns at once, so the for-each loop
	 * never continues over the changed list. An unknown observer only produces an error log.
	 */
	@Override
	public void unsubscribeSettingsObserver(ISettingsObserver settingsObserverToUnsubscribe) {
		for (Listener listener : mListeners) {
			if (listener.mSettingsObserver == settingsObserverToUnsubscribe) {
				mListeners.remove(listener);
				return;
			}

		}
		com.lanvino.common.util.Log.e("Settings::unsubscribeSettingsObserver()",
				"someone tried to unsubscribe without previous subscribtion (or tried two times to unsubscribe)");
	}

	/**
	 * Observers are called synchronously, on the caller's thread, in subscription order. The
	 * group's integer value is passed on so observers can tell which group fired.
	 */
	public void fireOnSettingsChangedEvent(EnumSettingsGroup settingGroupWhichIsChanged, String key, boolean restartRequired) {
		for (Listener listener : mListeners) {
			// A bitwise group filter. If a group's value were 4 and a listener's mask 6, then 4 &
			// 6 = 4 is non-zero and the listener is called. With mask 3, 4 & 3 = 0 and it is
			// skipped.
			if ((settingGroupWhichIsChanged.getVal() & listener.mGroupSettingChangeToListenFlags) != 0) {
				listener.mSettingsObserver.onSettingsChanged(this, settingGroupWhichIsChanged.getVal(), key, restartRequired);
			}
		}
	}

	/**
	 * Called by the store for each changed key. The restart flag is decided first so it travels
	 * with whichever group event follows.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		com.lanvino.common.util.Log.i("Settings", "preference with key " + key + " changed");

		boolean restartRequired = false;
		// Restart is flagged only when provisionFromServer() returns false and the key is in the
		// restart list. A change to the ICE key sets it; a change to the GlobalIP key does not.
		if(!LicenseUtil.provisionFromServer() && mPrefChangesRequireRestart.contains(key))
		{
			com.lanvino.common.util.Log.d(LOG_TAG, "Restart Required");
			restartRequired = true;
		}

		// Groups are tried in this fixed order and the first map holding the key wins, so one
		// change fires at most one group event. Keys held by none of the seven checked maps notify
		// nobody.
		if (mCallMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupCall, key, restartRequired);
		} else if (mTravStratMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupTravStrategy, key, restartRequired);
		} else if (mMediaMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupMedia, key, restartRequired);
		} else if (mTransEncryptMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupTransportEncrypt, key, restartRequired);
		} else if (mCodecMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupCodec, key, restartRequired);
		} else if (mOtherMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupOther, key, restartRequired);
		} else if (mSipMap.containsValue(key)) {
			fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupSip, key, restartRequired);
		}
	}

	/**
	 * Fallbacks apply only when a key is absent: 3G calls false, ringtone playback and vibration
	 * true, call intercept the getVal() text of eNever, and an empty plus-replacement string.
	 */
	@Override
	public CallSettings readCallSettings(CallSettings callSettingsToRead) {
		callSettingsToRead.mBoolAllow3gCall = mSharedPreferences.getBoolean(mCallMap.get(Settings.CALL_ALLOW_3G), false);
		callSettingsToRead.mBoolPlayRingtone = mSharedPreferences.getBoolean(mCallMap.get(Settings.CALL_PLAY_RINGTONE), true);
		callSettingsToRead.mBoolVibrate = mSharedPreferences.getBoolean(mCallMap.get(Settings.CALL_VIBRATE), true);
		callSettingsToRead.mStrCallIntercept = mSharedPreferences.getString(mCallMap.get(Settings.CALL_INTERCEPT),
				EInterceptType.eNever.getVal());
		// An absent key reads as the system default ringtone URI. A stored empty string, which
		// writeCallSettings writes for a null URI, becomes null below.
		String ringtoneUri = mSharedPreferences.getString(mCallMap.get(Settings.CALL_RINGTONE),
				android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());

		// Checked with equals, so only a stored value of zero length means "no ringtone".
		if (ringtoneUri.equals("")) {
			// Uri is empty, user does not want ringtone
			callSettingsToRead.mUriRingtone = null;
		} else {
			// Any other text, including the system default URI, is parsed as it stands. Uri.parse
			// does not check that the target exists.
			callSettingsToRead.mUriRingtone = Uri.parse(ringtoneUri);
		}

		callSettingsToRead.mStrReplacePlus = mSharedPreferences.getString(mCallMap.get(Settings.CALL_REPLACE_PLUS), "");

		// A list is created only when the caller passed none. The three slots are then added after
		// any entries the list already holds, in slot order 1, 2, 3.
		if (callSettingsToRead.mLstDialPlans == null) {
			callSettingsToRead.mLstDialPlans = new ArrayList<NumberPrefix>();
		}

		// Empty slots still produce an entry of three empty strings, so each call adds exactly
		// three entries.
		NumberPrefix numPrefix = new NumberPrefix();

		numPrefix.mStrMatchNumber = mSharedPreferences.getString(mCallMap.get(Settings.CALL_MATCH_NUM1), "");
		numPrefix.mStrRemovePrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_REMOVE_PREF1), "");
		numPrefix.mStrAddPrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_ADD_PREF1), "");
		callSettingsToRead.mLstDialPlans.add(numPrefix);

		NumberPrefix numPrefix1 = new NumberPrefix();
		numPrefix1.mStrMatchNumber = mSharedPreferences.getString(mCallMap.get(Settings.CALL_MATCH_NUM2), "");
		numPrefix1.mStrRemovePrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_REMOVE_PREF2), "");
		numPrefix1.mStrAddPrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_ADD_PREF2), "");
		callSettingsToRead.mLstDialPlans.add(numPrefix1);

		NumberPrefix numPrefix2 = new NumberPrefix();
		numPrefix2.mStrMatchNumber = mSharedPreferences.getString(mCallMap.get(Settings.CALL_MATCH_NUM3), "");
		numPrefix2.mStrRemovePrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_REMOVE_PREF3), "");
		numPrefix2.mStrAddPrefix = mSharedPreferences.getString(mCallMap.get(Settings.CALL_ADD_PREF3), "");
		callSettingsToRead.mLstDialPlans.add(numPrefix2);

		// DTMF is read last and falls back to the getVal() text of eRFC.
		callSettingsToRead.mStrDtmfType = mSharedPreferences.getString(mCallMap.get(Settings.CALL_DTMF), EDtmfType.eRFC.getVal());

		return callSettingsToRead;
	}

	/**
	 * Dial-plan slots are not written here. Only the three flags, ringtone, plus-replacement,
	 * intercept and DTMF are staged and committed.
	 */
	@Override
	public void writeCallSettings(CallSettings callSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mCallMap.get(Settings.CALL_ALLOW_3G), callSettingsToWrite.mBoolAllow3gCall);
		mSharedPreferencesEditor.putBoolean(mCallMap.get(Settings.CALL_PLAY_RINGTONE), callSettingsToWrite.mBoolPlayRingtone);
		mSharedPreferencesEditor.putBoolean(mCallMap.get(Settings.CALL_VIBRATE), callSettingsToWrite.mBoolVibrate);

		// A missing ringtone is stored as an empty string
		mSharedPreferencesEditor.putString(mCallMap.get(Settings.CALL_RINGTONE),
				callSettingsToWrite.mUriRingtone == null ? "" : callSettingsToWrite.mUriRingtone.toString());
		mSharedPreferencesEditor.putString(mCallMap.get(Settings.CALL_REPLACE_PLUS), callSettingsToWrite.mStrReplacePlus);

		mSharedPreferencesEditor.putString(mCallMap.get(Settings.CALL_INTERCEPT), callSettingsToWrite.mStrCallIntercept);
		mSharedPreferencesEditor.putString(mCallMap.get(Settings.CALL_DTMF), callSettingsToWrite.mStrDtmfType);

		mbDontFireOnSettingsChangedEvent = true;
		boolean bRetVal = mSharedPreferencesEditor.commit();
		mbDontFireOnSettingsChangedEvent = false;

		if (bRetVal == false) {
			com.lanvino.common.util.Log.e("Settings::writeCallSettings", "commit didn't succeed !");
		}
		// Sent after the commit whether or not it succeeded. It carries an empty key and
		// restartRequired false and reaches every observer whose mask includes the Call group.
		fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupCall, "", false);
	}

	/**
	 * When absent, the strategy falls back to the getVal() text of eAppManaged. STUN on both
	 * networks, DNS SRV, global IP and single registration fall back to true; ICE on both networks
	 * falls back to false; the STUN server falls back to an empty string.
	 */
	@Override
	public TraversalStrategySettings readTravStrategySettings(TraversalStrategySettings travStratToRead) {
		travStratToRead.mStrTravStrategy = mSharedPreferences.getString(mTravStratMap.get(Settings.TRAV_STRATEGY),
				ETravStrategy.eAppManaged.getVal());
		travStratToRead.mBoolUseStun = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_STUN), true);
		travStratToRead.mBoolUseStun3G = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_STUN3G), true);
		travStratToRead.mStrStunSrv = mSharedPreferences.getString(mTravStratMap.get(Settings.TRAV_STUN_SRV), "");

		travStratToRead.mBoolUseIce = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_ICE), false);
		travStratToRead.mBoolUseIce3G = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_ICE3G), false);
		travStratToRead.mBoolDnsSrv = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_DNS), true);
		travStratToRead.mBoolGlobalIP = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_GLOBAL_IP), true);
		travStratToRead.mBoolUseSingleReg = mSharedPreferences.getBoolean(mTravStratMap.get(Settings.TRAV_SINGLE_REG), true);

		return travStratToRead;
	}

	/**
	 * Stages all nine traversal values, including GlobalIP and SingleReg, in one commit.
	 */
	@Override
	public void writeTravStrategySettings(TraversalStrategySettings travStratToWrite) {

		mSharedPreferencesEditor.putString(mTravStratMap.get(Settings.TRAV_STRATEGY), travStratToWrite.mStrTravStrategy);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_STUN), travStratToWrite.mBoolUseStun);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_STUN3G), travStratToWrite.mBoolUseStun3G);
		mSharedPreferencesEditor.putString(mTravStratMap.get(Settings.TRAV_STUN_SRV), travStratToWrite.mStrStunSrv);

		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_ICE), travStratToWrite.mBoolUseIce);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_ICE3G), travStratToWrite.mBoolUseIce3G);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_DNS), travStratToWrite.mBoolDnsSrv);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_GLOBAL_IP), travStratToWrite.mBoolGlobalIP);
		mSharedPreferencesEditor.putBoolean(mTravStratMap.get(Settings.TRAV_SINGLE_REG), travStratToWrite.mBoolUseSingleReg);
		// Unlike writeCallSettings and writeOtherSettings, no explicit group event follows this
		// commit.
		if (mSharedPreferencesEditor.commit() == false) {
			com.lanvino.common.util.Log.e("Settings::writeTravStrategySettings", "commit didn't succeed !");
		}
	}

	/**
	 * Numeric media values stay strings. Absent keys read as "16000" for the clock rate, "1.0"
	 * (Float.toString of 1.0F) for both gains and "1" for the audio source. Echo cancellation is
	 * the only flag that falls back to true.
	 */
	@Override
	public MediaSettings readMediaSettings(MediaSettings mediaSettingsToRead) {
		mediaSettingsToRead.mBoolVad = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_VAD), false);
		mediaSettingsToRead.mBoolQos = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_QOS), false);
		mediaSettingsToRead.mBoolNoiseReduction = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_NOISE_REDUCTION), false);
		mediaSettingsToRead.mBoolEchoCancellation = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_ECHO_CANCELLATION), true);

		// The fallback is built with Integer.toString, so it has the same form as other integer
		// texts stored under this key.
		mediaSettingsToRead.mStringClockRate = mSharedPreferences.getString(mMediaMap.get(Settings.MEDIA_CLOCK_RATE),
				Integer.toString(16000));
		mediaSettingsToRead.mBoolClockRateFixApplied = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_CLOCK_RATE_FIX_APPLIED),
				false);
		mediaSettingsToRead.mStringMicrophoneGain = mSharedPreferences.getString(mMediaMap.get(Settings.MEDIA_MIC_GAIN),
				Float.toString(1.0F));
		mediaSettingsToRead.mStringSpeakerGain = mSharedPreferences.getString(mMediaMap.get(Settings.MEDIA_SPK_GAIN),
				Float.toString(1.0F));
		mediaSettingsToRead.mBoolForceSpeaker = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_FORCE_SPEAKER), false);
		mediaSettingsToRead.mStringAudioSource = mSharedPreferences.getString(mMediaMap.get(Settings.MEDIA_AUDIO_SOURCE),
				Integer.toString(1));
		mediaSettingsToRead.mBoolAudioSourceFixApplied = mSharedPreferences.getBoolean(mMediaMap.get(Settings.MEDIA_AUDIO_SOURCE_FIX_APPLIED), false);
		return mediaSettingsToRead;
	}

	/**
	 * All eleven media keys, including both FixApplied flags, go out in one commit without an
	 * explicit group event.
	 */
	@Override
	public void writeMediaSettings(MediaSettings mediaSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_VAD), mediaSettingsToWrite.mBoolVad);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_QOS), mediaSettingsToWrite.mBoolQos);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_NOISE_REDUCTION), mediaSettingsToWrite.mBoolNoiseReduction);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_ECHO_CANCELLATION), mediaSettingsToWrite.mBoolEchoCancellation);
		mSharedPreferencesEditor.putString(mMediaMap.get(Settings.MEDIA_CLOCK_RATE), mediaSettingsToWrite.mStringClockRate);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_CLOCK_RATE_FIX_APPLIED), mediaSettingsToWrite.mBoolClockRateFixApplied);
		mSharedPreferencesEditor.putString(mMediaMap.get(Settings.MEDIA_MIC_GAIN), mediaSettingsToWrite.mStringMicrophoneGain);
		mSharedPreferencesEditor.putString(mMediaMap.get(Settings.MEDIA_SPK_GAIN), mediaSettingsToWrite.mStringSpeakerGain);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_FORCE_SPEAKER), mediaSettingsToWrite.mBoolForceSpeaker);
		mSharedPreferencesEditor.putString(mMediaMap.get(Settings.MEDIA_AUDIO_SOURCE), mediaSettingsToWrite.mStringAudioSource);
		mSharedPreferencesEditor.putBoolean(mMediaMap.get(Settings.MEDIA_AUDIO_SOURCE_FIX_APPLIED), mediaSettingsToWrite.mBoolAudioSourceFixApplied);
		boolean bSuccess = mSharedPreferencesEditor.commit();
		if (bSuccess == false) {
			com.lanvino.common.util.Log.e("Settings::writeMediaSettings", "commit didn't succeed !");
		}
	}

	/**
	 * Absent keys fall back to the getVal() texts of eUDP and eNever. The values are returned as
	 * strings, not enum constants.
	 */
	@Override
	public TransportAndEncryptionSettings readTransEncryptSettings(TransportAndEncryptionSettings transSettingsToRead) {
		transSettingsToRead.mStrTransportType = mSharedPreferences.getString(mTransEncryptMap.get(Settings.TRANS_SIP_TRANS_TYPE),
				ESipTransportType.eUDP.getVal());
		transSettingsToRead.mStrEncryptAudio = mSharedPreferences.getString(mTransEncryptMap.get(Settings.TRANS_ENCRYPT_AUDIO),
				EEncryptAudio.eNever.getVal());
		return transSettingsToRead;
	}

	/**
	 * With every key absent, only G711 is enabled, on both networks. The HigherPriority fallback
	 * is true for the mobile key but false for the Wi-Fi key.
	 */
	@Override
	public CodecSettings readCodecSettings(CodecSettings codecSettingsToRead) {
		codecSettingsToRead.mG711 = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G711), true);
		codecSettingsToRead.mG711a = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G711A), false);
		codecSettingsToRead.mGSM = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_GSM), false);
		codecSettingsToRead.mILBC = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_ILBC), false);
		codecSettingsToRead.mG729 = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G729), false);
		codecSettingsToRead.mG722 = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G722), false);
		codecSettingsToRead.mBoolHigherPriority = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_HIGH_PRIORITY), true);
		codecSettingsToRead.mG711Wifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G711_WIFI), true);
		codecSettingsToRead.mG711aWifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G711A_WIFI), false);
		codecSettingsToRead.mGSMWifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_GSM_WIFI), false);
		codecSettingsToRead.mILBCWifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_ILBC_WIFI), false);
		codecSettingsToRead.mG729Wifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G729_WIFI), false);
		codecSettingsToRead.mG722Wifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_G722_WIFI), false);
		codecSettingsToRead.mBoolHigherPriorityWifi = mSharedPreferences.getBoolean(mCodecMap.get(Settings.CODEC_HIGH_PRIORITY_WIFI), false);

		return codecSettingsToRead;
	}

	/**
	 * Mirrors readCodecSettings field for field. Every value goes out in a single commit, and a
	 * failure is only logged.
	 */
	@Override
	public void writeCodecSettings(CodecSettings codecSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G711), codecSettingsToWrite.mG711);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G711A), codecSettingsToWrite.mG711a);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_GSM), codecSettingsToWrite.mGSM);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_ILBC), codecSettingsToWrite.mILBC);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G729), codecSettingsToWrite.mG729);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G722), codecSettingsToWrite.mG722);

		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_HIGH_PRIORITY), codecSettingsToWrite.mBoolHigherPriority);

		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G711_WIFI), codecSettingsToWrite.mG711Wifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G711A_WIFI), codecSettingsToWrite.mG711aWifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_GSM_WIFI), codecSettingsToWrite.mGSMWifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_ILBC_WIFI), codecSettingsToWrite.mILBCWifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G729_WIFI), codecSettingsToWrite.mG729Wifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_G722_WIFI), codecSettingsToWrite.mG722Wifi);
		mSharedPreferencesEditor.putBoolean(mCodecMap.get(Settings.CODEC_HIGH_PRIORITY_WIFI), codecSettingsToWrite.mBoolHigherPriorityWifi);
		if (mSharedPreferencesEditor.commit() == false) {
			com.lanvino.common.util.Log.e("Settings::writeCodecSettings", "commit didn't succeed !");
		}
	}

	/**
	 * Both rport and PRACK read true when absent.
	 */
	@Override
	public SipSettings readSipSettings(SipSettings sipSettingsToRead) {
		sipSettingsToRead.mBoolUseRport = mSharedPreferences.getBoolean(mSipMap.get(Settings.ENABLE_RPORT), true);
		sipSettingsToRead.mBoolUsePrack = mSharedPreferences.getBoolean(mSipMap.get(Settings.ENABLE_PRACK), true);

		return sipSettingsToRead;
	}

	/**
	 * Commits both SIP flags at once. Observers learn of them only through the per-key callback,
	 * where both keys are in the restart list.
	 */
	@Override
	public void writeSipSettings(SipSettings sipSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mSipMap.get(Settings.ENABLE_RPORT), sipSettingsToWrite.mBoolUseRport);
		mSharedPreferencesEditor.putBoolean(mSipMap.get(Settings.ENABLE_PRACK), sipSettingsToWrite.mBoolUsePrack);
		if (mSharedPreferencesEditor.commit() == false) {
			com.lanvino.common.util.Log.e("Settings::writeSipSettings", "commit didn't succeed !");
		}
	}

	/**
	 * A timestamp of -1 marks a key that was never written, and the last user then reads as an
	 * empty string.
	 */
	@Override
	public CommLogSettings readCommLogSettings(CommLogSettings commLogSettingsToRead) {
		commLogSettingsToRead.mLastUser = mSharedPreferences.getString(mCommLogLastUser_PrefKey, "");
		commLogSettingsToRead.mTimeStamp = mSharedPreferences.getLong(mCommLogTimeStamp_PrefKey, -1);
		return commLogSettingsToRead;
	}

	@Override
	public void writeCommLogSettings(CommLogSettings commLogSettingsToWrite) {
		mSharedPreferencesEditor.putString(mCommLogLastUser_PrefKey, commLogSettingsToWrite.mLastUser);
		mSharedPreferencesEditor.putLong(mCommLogTimeStamp_PrefKey, commLogSettingsToWrite.mTimeStamp);
	}

	/**
	 * The Wi-Fi lock falls back to false when absent.
	 */
	@Override
	public OtherSettings readOtherSettings(OtherSettings otherSettingsToRead) {
		otherSettingsToRead.mWifiLock = mSharedPreferences.getBoolean(mOtherMap.get(Settings.OTHER_WIFI_LOCK), false);
		return otherSettingsToRead;
	}

	/**
	 * Like writeCallSettings, follows the commit with an Other-group event that carries an empty
	 * key and restartRequired false, whether or not the commit succeeded.
	 */
	@Override
	public void writeOtherSettings(OtherSettings otherSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mOtherMap.get(Settings.OTHER_WIFI_LOCK), otherSettingsToWrite.mWifiLock);
		mbDontFireOnSettingsChangedEvent = true;
		boolean bRetVal = mSharedPreferencesEditor.commit();
		mbDontFireOnSettingsChangedEvent = false;

		if (bRetVal == false) {
			com.lanvino.common.util.Log.e("Settings::writeOtherSettings", "commit didn't succeed !");
		}
		fireOnSettingsChangedEvent(EnumSettingsGroup.eSettingsGroupOther, "", false);
	}

	/**
	 * Stages fourteen license values, seven for each license kind, and commits them in one call.
	 * The key texts come from LocalString.getStr, not from the stored context, and none of them is
	 * in a group map.
	 */
	@Override
	public void writeLicenseSettings(LicenseSettings licenseSettings) {
		mSharedPreferencesEditor.putInt(LocalString.getStr(R.string.BaseLicenseState_PrefKey), licenseSettings.mBaseLicenseState);
		mSharedPreferencesEditor.putInt(LocalString.getStr(R.string.G729LicenseState_PrefKey), licenseSettings.mG729LicenseState);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.BaseLastTimeOfLicenseCheck_PrefKey), licenseSettings.mBaseTimeOfLastLicenseCheck);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.G729LastTimeOfLicenseCheck_PrefKey), licenseSettings.mG729TimeOfLastLicenseCheck);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.BaseInitialCheckDelaySeconds_PrefKey), licenseSettings.mBaseInitialCheckDelaySeconds);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.G729InitialCheckDelaySeconds_PrefKey), licenseSettings.mG729InitialCheckDelaySeconds);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.BaseMinimumCheckIntervalSeconds_PrefKey), licenseSettings.mBaseMinimumCheckIntervalSeconds);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.G729MinimumCheckIntervalSeconds_PrefKey), licenseSettings.mG729MinimumCheckIntervalSeconds);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.BaseCheckIntervalRangePercent_PrefKey), licenseSettings.mBaseCheckIntervalRangePercent);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.G729CheckIntervalRangePercent_PrefKey), licenseSettings.mG729CheckIntervalRangePercent);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.BaseExpireTime_PrefKey), licenseSettings.mBaseExpireTime);
		mSharedPreferencesEditor.putLong(LocalString.getStr(R.string.G729ExpireTime_PrefKey), licenseSettings.mG729ExpireTime);
		mSharedPreferencesEditor.putString(LocalString.getStr(R.string.BaseEnteredKey_PrefKey), licenseSettings.mBaseEnteredKey);
		mSharedPreferencesEditor.putString(LocalString.getStr(R.string.G729EnteredKey_PrefKey), licenseSettings.mG729EnteredKey);

		boolean bRetVal = mSharedPreferencesEditor.commit();
		if (bRetVal == false) {
			com.lanvino.common.util.Log.e("commit didn't succeed in Settings::writeLicenseSettings()");
		}
	}

	/**
	 * Absent numeric fields read as 0 and absent entered keys as the literal "dummy". A stored 0
	 * is therefore indistinguishable from a missing value.
	 */
	@Override
	public LicenseSettings readLicenseSettings(LicenseSettings licenseSettingsToRead) {
		licenseSettingsToRead.mBaseLicenseState = mSharedPreferences.getInt(LocalString.getStr(R.string.BaseLicenseState_PrefKey), 0);
		licenseSettingsToRead.mG729LicenseState = mSharedPreferences.getInt(LocalString.getStr(R.string.G729LicenseState_PrefKey), 0);
		licenseSettingsToRead.mBaseTimeOfLastLicenseCheck = mSharedPreferences.getLong(LocalString.getStr(R.string.BaseLastTimeOfLicenseCheck_PrefKey), 0);
		licenseSettingsToRead.mG729TimeOfLastLicenseCheck = mSharedPreferences.getLong(LocalString.getStr(R.string.G729LastTimeOfLicenseCheck_PrefKey), 0);
		licenseSettingsToRead.mBaseInitialCheckDelaySeconds = mSharedPreferences.getLong(LocalString.getStr(R.string.BaseInitialCheckDelaySeconds_PrefKey), 0);
		licenseSettingsToRead.mG729InitialCheckDelaySeconds = mSharedPreferences.getLong(LocalString.getStr(R.string.G729InitialCheckDelaySeconds_PrefKey), 0);
		licenseSettingsToRead.mBaseMinimumCheckIntervalSeconds = mSharedPreferences
				.getLong(LocalString.getStr(R.string.BaseMinimumCheckIntervalSeconds_PrefKey), 0);
		licenseSettingsToRead.mG729MinimumCheckIntervalSeconds = mSharedPreferences
				.getLong(LocalString.getStr(R.string.G729MinimumCheckIntervalSeconds_PrefKey), 0);
		licenseSettingsToRead.mBaseCheckIntervalRangePercent = mSharedPreferences.getLong(LocalString.getStr(R.string.BaseCheckIntervalRangePercent_PrefKey), 0);
		licenseSettingsToRead.mG729CheckIntervalRangePercent = mSharedPreferences.getLong(LocalString.getStr(R.string.G729CheckIntervalRangePercent_PrefKey), 0);
		licenseSettingsToRead.mBaseExpireTime = mSharedPreferences.getLong(LocalString.getStr(R.string.BaseExpireTime_PrefKey), 0);
		licenseSettingsToRead.mG729ExpireTime = mSharedPreferences.getLong(LocalString.getStr(R.string.G729ExpireTime_PrefKey), 0);
		licenseSettingsToRead.mBaseEnteredKey = mSharedPreferences.getString(LocalString.getStr(R.string.BaseEnteredKey_PrefKey), "dummy");
		licenseSettingsToRead.mG729EnteredKey = mSharedPreferences.getString(LocalString.getStr(R.string.G729EnteredKey_PrefKey), "dummy");

		return licenseSettingsToRead;
	}

	/**
	 * Both EULA flags read false when absent.
	 */
	@Override
	public HiddenSettings readHiddenSettings(HiddenSettings hiddenSettingsToRead) {
		hiddenSettingsToRead.mBoolEULADontShow = mSharedPreferences.getBoolean(mHiddenMap.get(Settings.HIDDEN_EULA_DONT_SHOW), false);
		hiddenSettingsToRead.mBoolEULAAccepted = mSharedPreferences.getBoolean(mHiddenMap.get(Settings.HIDDEN_EULA_ACCEPTED), false);

		return hiddenSettingsToRead;
	}

	/**
	 * Stages both EULA flags and commits them. No explicit group event follows.
	 */
	@Override
	public void writeHiddenSettings(HiddenSettings hiddenSettingsToWrite) {
		mSharedPreferencesEditor.putBoolean(mHiddenMap.get(Settings.HIDDEN_EULA_DONT_SHOW), hiddenSettingsToWrite.mBoolEULADontShow);
		mSharedPreferencesEditor.putBoolean(mHiddenMap.get(Settings.HIDDEN_EULA_ACCEPTED), hiddenSettingsToWrite.mBoolEULAAccepted);
		mbDontFireOnSettingsChangedEvent = true;
		boolean bSuccess = mSharedPreferencesEditor.commit();
		mbDontFireOnSettingsChangedEvent = false;
		if (bSuccess == false) {
			com.lanvino.common.util.Log.e("Settings::writeHiddenSettings", "commit didn't succeed !");
		}
	}

	/**
	 * Pairs an observer with the bit mask of setting groups it subscribed for.
	 * fireOnSettingsChangedEvent ANDs each group's value with this mask to decide whether to call
	 * the observer.
	 */
	private class Listener {
		ISettingsObserver mSettingsObserver;
		int mGroupSettingChangeToListenFlags;

		Listener(ISettingsObserver settingsObserver, int groupSettingChangeToListenFlags) {
			mSettingsObserver = settingsObserver;
			mGroupSettingChangeToListenFlags = groupSettingChangeToListenFlags;
		}
	}
}
