/*
 * Shows the app's main settings screen, built from a preference resource, and keeps the titles and
 * checkboxes in step with the stored values. onCreate loads the preferences and collects the keys
 * to watch. onConnected is called once the controller is available: it registers for preference
 * changes, status bar messages and settings changes, applies the G.729 licence, and refreshes each
 * watched title. After that, onSharedPreferenceChanged drives visualUpdatePreference, which picks
 * the string or list handler by the key's list membership. onStart and onStop set a flag that
 * controls whether status messages are shown.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.settings.BriaSharedPreferences;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.settings.ISettingsObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for preference edits, status bar events, settings changes and clicks on
 * the two log preferences.
 */
public class SettingsAct extends BriaPreferenceActivity<BriaVoipService, IUIController> implements SharedPreferences.OnSharedPreferenceChangeListener, IStBarUICtrlObserver, ISettingsObserver, Preference.OnPreferenceClickListener {

    private static final String LOG_TAG = "UI";
    private static final String LOG_CLASS = "SettingsAct::";

    // UI
    private int mIndexOfLoginSettingsPreference = -1;

    // utils
    private boolean mIsActive;
    /**
     * Set in onSettingsChanged the first time a change arrives while at least one account exists,
     * and never cleared here.
     */
    private boolean mReregisterUponExit;
    INetLoginUIEvents.ENetworkLoginUIState mNetworkLoginState;

    /**
     * Null until onConnected runs, so onDestroy checks it before detaching.
     */
    private IUIController mUIController;

    // keys
    private String mStrStunSrv, mStrTravStrategy, mStrStunPrefKey, mStrStun3GPrefKey, mStrIcePrefKey, mStrIce3GPrefKey, mStrDnsSrvPrefKey;
    private String mStrAccountSettings_PrefKey, mStrMicrophoneGain_PrefKey, mStrSpeakerGain_PrefKey;
    /**
     * Keys whose title shows the stored string value; visualUpdatePreference only acts on keys in
     * this list or the next.
     */
    private List<String> mStrPrefList;
    /**
     * Keys of list preferences whose title shows the chosen entry's label.
     */
    private List<String> mStrLstBoxPrefList;
    /**
     * Both G.729 checkboxes are looked up in onCreate and switched off in onConnected when the
     * licence is missing.
     */
    private CheckBoxPreference mG729Preference;
    private CheckBoxPreference mG729WifiPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, LOG_CLASS + "onCreate() called");

        // Window features must be requested before any content is set, hence before super.onCreate
        // and the preference inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mStrPrefList = new ArrayList<String>();
        mStrLstBoxPrefList = new ArrayList<String>();

        // Keys come from string resources so they match the keys used in the settings XML.
        mStrStunSrv = (String) getText(R.string.StunSrv_PrefKey);
        mStrTravStrategy = (String) getText(R.string.TravStrategy_PrefKey);
        mStrStunPrefKey = (String) getText(R.string.Stun_PrefKey);
        mStrStun3GPrefKey = (String) getText(R.string.Stun3G_PrefKey);
        mStrIcePrefKey = (String) getText(R.string.ICE_PrefKey);
        mStrIce3GPrefKey = (String) getText(R.string.ICE3G_PrefKey);
        mStrDnsSrvPrefKey = (String) getText(R.string.DnsSrv_PrefKey);

        mStrAccountSettings_PrefKey = (String) getText(R.string.AccountSettings_PrefKey);
        mStrMicrophoneGain_PrefKey = (String) getText(R.string.MicrophoneGain_PrefKey);
        mStrSpeakerGain_PrefKey = (String) getText(R.string.SpeakerGain_PrefKey);
        // The casts assume these keys are checkbox preferences in the XML; a missing key leaves
        // the field null.
        mG729Preference = (CheckBoxPreference)findPreference(getText(R.string.G729_PrefKey));
        mG729WifiPreference = (CheckBoxPreference)findPreference(getText(R.string.G729_Wifi_PrefKey));

        // Only the STUN server entry is shown as a plain string title.
        mStrPrefList.add(mStrStunSrv);

        mStrLstBoxPrefList.add((String) getText(R.string.Dtmf_PrefKey));
        mStrLstBoxPrefList.add(mStrTravStrategy);
        mStrLstBoxPrefList.add((String) getText(R.string.CallIntercept_PrefKey));

        // The keys are hard-coded and must exist in the XML, since the listener is set on the
        // result without a null check; onPreferenceClick matches the same literals.
        Preference pSendLog = findPreference("send_log");
        pSendLog.setOnPreferenceClickListener(this);
        Preference pDeleteLog = findPreference("delete_log");
        pDeleteLog.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(LOG_TAG, LOG_CLASS + "onSaveInstanceState called");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, LOG_CLASS + "onConfigurationChanged called");
        // Re-attaches the activity's list view as the content after a configuration change.
        setContentView(getListView());
    }

    @Override
    protected void onConnected(IUIController controller) {
        mUIController = controller;

        // The change listener is registered on this wrapper instance; later edits to any key call
        // onSharedPreferenceChanged, which ignores keys outside the two watch lists.
        BriaSharedPreferences pms = new BriaSharedPreferences(SettingsAct.this);
        pms.registerOnSharedPreferenceChangeListener(this);

        mUIController.getStatusBarUICBase().getObservable().attachObserver(this);
        // The group values are OR-ed into one bit mask, so this subscription covers these five
        // groups.
        mUIController.getSettings().subscribeSettingsObserver(SettingsAct.this, ISettings.EnumSettingsGroup.eSettingsGroupTransportEncrypt.getVal()
                | ISettings.EnumSettingsGroup.eSettingsGroupMedia.getVal()
                | ISettings.EnumSettingsGroup.eSettingsGroupTravStrategy.getVal()
                | ISettings.EnumSettingsGroup.eSettingsGroupOther.getVal()
                | ISettings.EnumSettingsGroup.eSettingsGroupSip.getVal());
        
        // The licence check only runs when licences are not provisioned from the server; otherwise
        // the G.729 checkboxes keep their state.
        if(!LicenseUtil.provisionFromServer()) {
            ILicenseUiCtrlActions mLicenseController = mUIController.getLicenseUICBase().getUICtrlEvents();
            
            // Disable G.729 preference if not licensed
            if (!mLicenseController.isLicensed(ELicenseType.eG729License)) {
                mG729Preference.setChecked(false);
                mG729Preference.setEnabled(false);
                mG729WifiPreference.setChecked(false);
                mG729WifiPreference.setEnabled(false);
            
            }
        }
        
        // Refreshes every watched title once at connect time, because the change listener only
        // reports later edits.
        Iterator<String> iter = mStrPrefList.iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            visualUpdatePreference(pms, key);
        }
        iter = mStrLstBoxPrefList.iterator();
        while (iter.hasNext()) {
            key = iter.next();
            visualUpdatePreference(pms, key);
        }

        //find index of LoginSettings item
        PreferenceScreen rootPrefScreen = getPreferenceScreen();
        // Scans only the root screen's direct children; a preference nested in a sub-screen is not
        // found and the index stays -1.
        int prefCnt = rootPrefScreen.getPreferenceCount();
        for (int i = 0; i < prefCnt; i++) {
            if (mStrAccountSettings_PrefKey.equals(rootPrefScreen.getPreference(i).getKey())) {
                mIndexOfLoginSettingsPreference = i;
                break;
            }
        }

        if (mIndexOfLoginSettingsPreference < 0) {
            Log.e("", "index of LoginSettings preference not found");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While false, onNewStatusMessage drops incoming messages instead of showing them.
        mIsActive = false;
        Log.d(LOG_TAG, LOG_CLASS + "onStop() called");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onConnected may never have run, for example when the activity is destroyed before the
        // controller connects.
        if(mUIController != null) {
            mUIController.getStatusBarUICBase().getObservable().detachObserver(this);
            mUIController.getSettings().unsubscribeSettingsObserver(this);
        }
        Log.i(LOG_TAG, "Activity Destroyed");
    }

    /**
     * Posts the click to the current thread's handler so it runs after the current message, once
     * the list is in place. The index is a visible child position, so an item scrolled off screen
     * gives a null view.
     */
    private void performItemClick(final int itemIndexToClick) {
        final ListView lv = getListView();
        Handler h = new Handler();
        h.post(new Runnable() {

            public void run() {
                boolean res = lv.performItemClick(lv.getChildAt(itemIndexToClick), 0, -1);
                if (!res) {
                    Log.e(LOG_TAG, "performing item click did not succeed");
                }
            }
        });
    }

    /**
     * Called for every changed key; filtering happens in visualUpdatePreference.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        visualUpdatePreference(sharedPreferences, key);
    }

    /**
     * A key in neither watch list is ignored; mStrPrefList is checked first.
     */
    private void visualUpdatePreference(SharedPreferences pms, String key) {
        if (mStrPrefList.contains(key)) {
            visualUpdateStringPreference(pms, key);
        } else if (mStrLstBoxPrefList.contains(key)) {
            visualUpdateListPreference(pms, key);
        }
    }

    private void visualUpdateStringPreference(SharedPreferences pms, String key) {
        Preference pref = findPreference(key);

        String str = pms.getString(key, "");
        // A missing or empty value shows the localized empty text in angle brackets instead.
        pref.setTitle(TextUtils.isEmpty(str) ? "<" + LocalString.getStr(R.string.tEmptyPreference) + ">" : str);
    }

    private void visualUpdateListPreference(SharedPreferences pms, String key) {
        ListPreference pref = (ListPreference) findPreference(key);

        CharSequence chr = pref.getEntry();
        // getEntry gives the label of the current value, or null when nothing is chosen, which
        // falls back to the empty text.
        pref.setTitle(chr == null ? "<" + LocalString.getStr(R.string.tEmptyPreference) + ">" : chr);

        if (key.equals(mStrTravStrategy)) {
            String value = pref.getValue();
            // A null strategy value is treated like "default" when setting the dependent
            // checkboxes.
            if (value == null) {
                value = "default";
            }
            ListPreference travStrategy = (ListPreference) findPreference(mStrTravStrategy);
            CheckBoxPreference stunBox = (CheckBoxPreference) findPreference(mStrStunPrefKey);
            CheckBoxPreference stun3GBox = (CheckBoxPreference) findPreference(mStrStun3GPrefKey);
            CheckBoxPreference iceBox = (CheckBoxPreference) findPreference(mStrIcePrefKey);
            CheckBoxPreference ice3GBox = (CheckBoxPreference) findPreference(mStrIce3GPrefKey);
            CheckBoxPreference dnsSrvBox = (CheckBoxPreference) findPreference(mStrDnsSrvPrefKey);

            // only a user-defined strategy lets the individual options be edited
            if (travStrategy.isEnabled()) {

                // "usr" only unlocks the five checkboxes and leaves their checked state as stored.
                if (value.equals("usr")) {
                    stunBox.setSelectable(true);
                    stun3GBox.setSelectable(true);
                    iceBox.setSelectable(true);
                    ice3GBox.setSelectable(true);
                    dnsSrvBox.setSelectable(true);

                } else {

                    // Every other value locks the checkboxes; a value other than the three named
                    // below locks them without changing their checks.
                    stunBox.setSelectable(false);
                    stun3GBox.setSelectable(false);
                    iceBox.setSelectable(false);
                    ice3GBox.setSelectable(false);
                    dnsSrvBox.setSelectable(false);
                    // Default: both STUN boxes and DNS SRV on, both ICE boxes off.
                    if (value.equals("default")) {
                        stunBox.setChecked(true);
                        stun3GBox.setChecked(true);
                        iceBox.setChecked(false);
                        ice3GBox.setChecked(false);
                        dnsSrvBox.setChecked(true);

                    } else if (value.equals("app")) {
                        // "app": all five options on.
                        stunBox.setChecked(true);
                        stun3GBox.setChecked(true);
                        iceBox.setChecked(true);
                        ice3GBox.setChecked(true);
                        dnsSrvBox.setChecked(true);

                    } else if (value.equals("server")) {
                        // "server": only DNS SRV stays on.
                        stunBox.setChecked(false);
                        stun3GBox.setChecked(false);
                        iceBox.setChecked(false);
                        ice3GBox.setChecked(false);
                        dnsSrvBox.setChecked(true);
                    }
                }
            }
        }
    }

    private INotificationsUiController getStBarUICtrlEvents() {
        return mUIController.getStatusBarUICBase().getUICtrlEvents();
    }

    /**
     * Renders the message as HTML in a large text view; the dialog can't be cancelled by back or
     * outside taps, so it closes only through the OK button, whose listener does nothing beyond
     * the default dismiss.
     */
    public void showNotificationDialog(String title, String message) {
        TextView tv = new TextView(this);
        tv.setTextSize(22);
        tv.setPadding(10, 6, 6, 6);
        tv.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);

        new AlertDialog.Builder(this).setTitle(title).setView(tv).setCancelable(false).setNeutralButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setIcon(R.drawable.icon_alert_dialog).show();
    }

    // IStBarUICtrlObserver
    public void onBarStatusIconChanged(int iconID) {
    }

    public void onBarStatusMessageChanged(String message) {
    }

    public void onBarStatusPresenceChanged(String message) {
    }

    public void onNewStatusMessage(StatusMessage statusMessage) {
        // Urgent messages get a modal dialog with their title; all others become a long toast
        // centred on screen.
        if (mIsActive) {
            if (statusMessage.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT) {
                showNotificationDialog(statusMessage.Title, statusMessage.Message);
            } else {
                Toast toast = Toast.makeText(this, statusMessage.Message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }
    }

    // ISettingsObserver
    public void onSettingsChanged(ISettings settings, int group, String key, boolean restartRequired) {

        // Once the flag is set, later changes skip the account lookup.
        if (!mReregisterUponExit) {
            INetLoginUIEvents netLogin = mUIController.getNetLoginUICBase().getUICtrlEvents();
            if (!netLogin.getAccounts().isEmpty()) {
                mReregisterUponExit = true;
            }
        }

    }

    /**
     * Returns true for the two log actions so no further click handling runs; any other key
     * returns false.
     */
    public boolean onPreferenceClick(Preference preference) {
        Log.d(LOG_TAG, "OnPreferenceClick() - preference = " + preference.getKey());
        
        if (preference.getKey().equals("send_log")) {
            INotificationsUiController stb = getStBarUICtrlEvents();
            // Hands the controller and status bar events to the uploader, which reports through
            // the status bar.
            BriaSendLog bsl = new BriaSendLog(this, mUIController, stb);
            bsl.uploadFile();
            return true;
        }

        if (preference.getKey().equals("delete_log")) {
            // The outcome of deleting the log file is reported as a status bar message, an error
            // message on failure.
            if (Log.deleteFile()) {
                getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tStatusBarMessageLogDeleted), StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            } else {
                getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog), StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            }
            return true;
        }

        return false;
    }
}
