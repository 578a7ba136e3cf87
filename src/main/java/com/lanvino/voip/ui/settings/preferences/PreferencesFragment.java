/*
 * Drives the app's main preferences screen by binding preference widgets from an XML layout to
 * stored settings and keeping dependent options enabled only when their parent option allows it.
 * init looks up every preference by its localized key, and once the UI controller is connected
 * onConnected applies the enable states, fills in summaries and registers as a phone observer so
 * video options lock while a call is active. Clicks are routed through onPreferenceClick, which
 * updates dependent items, sends analytics events or opens confirmation dialogs whose buttons can
 * undo the click. On stop, values are collected into a settings update transaction and committed,
 * and a toast is shown when the commit returns true. getPreferenceVisibilities hides whole groups
 * whose feature flags are off, and each phone state change recomputes it.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.AudioGainDialog;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustRingtonePref2;
import com.lanvino.voip.ui.settings.preferences.core.CustomCheckBoxPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomListPreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the phone observer interface so that phone state changes can refresh the video
 * options; every other callback has an empty body.
 */
public class PreferencesFragment extends SettingsFragmentBase implements IPhoneUIObserver {
    private static final String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Opened in onStop and committed there; setBoolValue and setStringValue write into it, so it
     * stays null until the first onStop and any earlier call to those setters would fail.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;

    // buttons
    private CheckBoxPreference mUseWhenAvailableButton;
    private CheckBoxPreference mAllowVoipCallsButton;
    private CheckBoxPreference mGlobalImPresButton;
    private CheckBoxPreference mGlobalSmsButton;
    private CheckBoxPreference mVideoEnabledButton;
    private CheckBoxPreference mPhoneticSortingButton;
    private Preference mLogoutButton;
    /**
     * Holds the four video preferences (landscape sending, front camera default, quality level,
     * rendering mode) whose enabled state follows video support and the video checkbox; any entry
     * can be null when its key is not in the layout.
     */
    private Preference[] mVideoSubPreferences;


    private CheckBoxPreference mForwardCalls;
    private EditTextPreference mForwardToNumber;
    private CheckBoxPreference mCustomPrefixCallingEnabled;
    private EditTextPreference mCustomPrefixCallingNumber;
    private CheckBoxPreference mNotificationsEnabled;
    private CheckBoxPreference mNotificationsActiveCallEnabled;
    private CheckBoxPreference mNotificationsMissedCallEnabled;
    private CheckBoxPreference mNotificationsVoicemailEnabled;
    private CheckBoxPreference mNotificationsIMEnabled;
    private CheckBoxPreference mNotificationsSMSEnabled;
    private CheckBoxPreference mIMAPSyncEnabled;
    private CustRingtonePref2 mMessagingAlertTextTone;
    private CustRingtonePref2 mRingtone;
    private EditTextPreference mIMAPSyncMailbox;
    private EditTextPreference mIMAPSyncPassword;
    private EditTextPreference mIMAPSyncHost;
    private CheckBoxPreference mAutomaticNabSync;
    private CheckBoxPreference mMessagingAlertVibrationEnabled;
    private CheckBoxPreference mMessagingAlertSoundEnabled;
    private CheckBoxPreference mMessagingFocusTab;
    private CustomCheckBoxPreference mLdapEnabled;
    private CustomCheckBoxPreference mUseCallHeads;

    private CheckBoxPreference mWifiAwake;

    private CheckBoxPreference mAutoRecordsOnOff;

    private CustomListPreference mContactSortOrder;
    private CustomListPreference mContactDisplayOrder;

    private PreferenceScreen mLdapSettings;

    /**
     * Set to true once adjustWifiAwakeCheckbox finds the Wi-Fi lock box checked, which stops it
     * from running again on the next resume or connect; reset in onPause, onStop and onDestroy so
     * the check runs again the next time the screen is shown.
     */
    private boolean mWifiAwakeAdjusted = false;

    private CheckBoxPreference mRcsProvisionUseDefault;
    private EditTextPreference mRcsProvisionHttp;
    private EditTextPreference mRcsProvisionHttps;
    private EditTextPreference mRcsProvisionUser;
    private EditTextPreference mRcsProvisionPass;

    private CustomListPreference mBatterySaverMode;

    /**
     * The dialog opened most recently by showAlertDialog, kept so onStop can cancel it if it is
     * still on screen.
     */
    private AlertDialog mAlertDialog;
    /**
     * Preference key that opened mAlertDialog, or null for dialogs that only inform; onStop reads
     * it to tell whether an open dialog was the contact sync question.
     */
    private String mAlertDialogKey;
    /**
     * Request code passed with the overlay permission settings page so onActivityResult can
     * recognise the return from it.
     */
    private static final int REQ_CODE_DRAW_OVERLAYS = 2;

    @Override
    public void onStop() {
        // An unanswered contact sync question counts as "No": its checkbox is cleared before the
        // dialog is cancelled, just as the negative button would do.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            if (TextUtils.isEmpty(mAlertDialogKey) == false
                    && mAlertDialogKey.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
                mAutomaticNabSync.setChecked(false);
            }
            mAlertDialog.cancel();
        }
        // update account settings
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();
        super.onStop();
        // check and show result of update
        if (mTransaction.commitUpdates() == true) {
            CustomToast.makeCustText(getActivity(), getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
        }
        mWifiAwakeAdjusted = false;
        // Both ringtone preferences are told the screen has stopped, after the commit.
        mRingtone.activityStopped();
        mMessagingAlertTextTone.activityStopped();

    }

    /**
     * Enables or disables every video sub-preference together, skipping null entries; nothing
     * happens before init has filled the array.
     */
    private void changeVideoSettingsState(boolean enabled) {
        if (mVideoSubPreferences != null) {
            for (Preference preference : mVideoSubPreferences) {
                if (preference != null)
                    preference.setEnabled(enabled);
            }
        }
    }

    /**
     * Matches the clicked preference's key against each localized key in turn, and the first match
     * handles the click. Matching branches set result to true, except the LDAP branch, which only
     * toggles the LDAP settings screen; keys that match nothing return false. The key is
     * dereferenced at once, so only preferences that have a key are expected here.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        boolean result = false;

        super.onPreferenceClick(preference);

        final String key = preference.getKey();
        Log.d(TAG, "OnPreferenceClick() preference = " + key);
        // Logout only shows a message here; the logout entry is hidden in
        // getPreferenceVisibilities in every case.
        if (key.equals(LocalString.getStr(R.string.ProvisionLogout_PrefKey))) {
            CustomToast.makeCustText(getActivity(), getString(R.string.tLogoutLocationChanged), Toast.LENGTH_LONG).show();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.Allow3gCalls_PrefKey))) {
            // The VoIP calls option can be changed only while its parent option is checked.
            mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.GlobalIMPres_PrefKey))) {
            enableMessagingItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.GlobalSMS_PrefKey))) {
            // When SMS is switched on, the information dialog appears only if the
            // ShowPreferenceSMSDialog setting is true, but the enable or disable analytics event
            // is sent in both cases.
            if (mGlobalSmsButton.isChecked()) {
                if (mSettingsUiCtrl.getBool(ESetting.ShowPreferenceSMSDialog)) {
                    showAlertDialog(LocalString.getStr(R.string.tPreferenceSMSDialogTitle),
                            LocalString.getStr(R.string.tPreferenceSMSDialogMsessage),
                            false, getString(R.string.tOk), null, key);
                }
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_SMS);
            } else {
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_SMS);
            }
            // Turning SMS on or off can change whether the messaging alert items are usable.
            enableMessagingItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.VideoEnabled_PrefKey))) {
            if (mVideoEnabledButton.isChecked()) {
                changeVideoSettingsState(true);
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_Video);
            } else {
                changeVideoSettingsState(false);
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_Video);
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.ViewRecordings_PrefKey))) {
            RecordingUtils.viewAll(getActivity());
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.DeleteRecordings_PrefKey))) {
            RecordingUtils.deleteAll(getActivity());
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.CustomColor_PrefKey))) {
            // Turns off the base class's save-on-stop flag before the color picker screen replaces
            // this one.
            super.setSaveSettingsOnStop(false);
            ((MainActivity) getActivity()).getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ColorPickerScreen);
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.AudioGain_PrefKey))) {
            // The gain dialog opens when the phone is idle or no call exists; otherwise the click
            // is still reported as handled and nothing opens.
            if (mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eIdle || mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount() == 0) {
                new AudioGainDialog(getActivity()).show();
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.ForwardCalls_PrefKey))) {
            enableCallForwardItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey))) {
            enablePrefixCallingItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
                // Returns true only on API 17 and later, so on older devices this click is
                // reported as unhandled.
                result = wifiRadioAwakeChanged(key);
        } else if (key.equals(LocalString.getStr(R.string.NotificationsEnabled_PrefKey))) {
            enableNotificationItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
            // The confirmation appears only when automatic sync is being turned on and the last
            // sync time is 0, meaning no sync has been recorded; answering "No" clears the
            // checkbox again.
            if (mAutomaticNabSync.isChecked()
                    && mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime() == 0) {
                showAlertDialog(LocalString.getStr(R.string.tNabSyncAutoDlgTitle),
                        LocalString.getStr(R.string.tNabSyncAutoDlgDescr),
                        false, LocalString.getStr(R.string.tYes), LocalString.getStr(R.string.tNo), key);
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.UsePhoneticSorting_PrefKey))) {
            if (mPhoneticSortingButton.isChecked()) {
                // Only enabling phonetic sorting shows the notice; disabling it shows nothing.
                showAlertDialog(LocalString.getStr(R.string.tEnablingPhoneticTitle),
                        LocalString.getStr(R.string.tEnablingPhoneticMessage),
                        false, LocalString.getStr(R.string.tOk), null, key);
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey))) {
            enableIMAPSyncItems();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.RcsProvisionUseDefault_PrefKey))) {
            enableRcsProvisionSettings();
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.AutoRecordOnOff_PrefKey))) {
            // The warning appears only when auto recording is being turned on and the
            // ShowPreferenceAutoRecordCallWarning setting is true.
            if (mAutoRecordsOnOff.isChecked() && mSettingsUiCtrl.getBool(ESetting.ShowPreferenceAutoRecordCallWarning)) {
                showAlertDialog(LocalString.getStr(R.string.tWarning),
                    LocalString.getStr(R.string.tAutoRecordCallWarning),
                    false,
                    LocalString.getStr(R.string.tOk),
                    null,
                    key);
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.UseCallHeads_PrefKey))) {
            // Compares the stored setting with the checkbox state: if they differ while at least
            // one call exists, the switch is refused and the checkbox is put back to the stored
            // value.
            boolean useCallHeads = mSettingsUiCtrl.getBool(ESetting.UseCallHeads);
            if (useCallHeads != mUseCallHeads.isChecked() &&
                    getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
                CustomToast.makeCustText(getActivity(), R.string.tCallHeadsCannotSwitch, Toast.LENGTH_SHORT).show();
                mUseCallHeads.setChecked(useCallHeads);

            } else {
                // Turning call heads on without overlay permission leaves the box unchecked. On
                // API 23 and later the system overlay permission page for this package opens;
                // below 23 checkCallHeadsPermission is always true, so this branch never runs
                // there.
                if (mUseCallHeads.isChecked() && !checkCallHeadsPermission()) {
                    mUseCallHeads.setChecked(false);
                    if (Build.VERSION.SDK_INT >= 23) {//Marshmallow version
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + Utils.getPackageName()));
                        startActivityForResult(intent, REQ_CODE_DRAW_OVERLAYS);
                    }
                }
            }
            result = true;
        } else if (key.equals(LocalString.getStr(R.string.LdapEnabled_PrefKey))) {
            enableLdap(mLdapEnabled.isChecked());
        }
        return result;
    }

    /**
     * Returns Settings.canDrawOverlays on API 23 and later; earlier versions have no separate
     * runtime check for overlays, so true is returned.
     */
    private boolean checkCallHeadsPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(getActivity());
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The call heads box is set from the actual overlay permission, not from resultCode, so it
        // ends up checked only if the user granted drawing over other apps.
        if (requestCode == REQ_CODE_DRAW_OVERLAYS) {
            Log.i(TAG, "Returned from CallHeads prompt, data is " + data + ", result code is " + resultCode);
            mUseCallHeads.setChecked(checkCallHeadsPermission());
        }
    }

    /**
     * Both contact order lists are governed by the EnableContactOrderButtons setting, not by any
     * checkbox on this screen.
     */
    private void enableContactOrderItems() {
        boolean enable = mSettingsUiCtrl.getBool(ESetting.EnableContactOrderButtons);
        mContactSortOrder.setEnabled(enable);
        mContactDisplayOrder.setEnabled(enable);
    }

    private void enableLdap(boolean ldapEnabled) {
        mLdapSettings.setEnabled(ldapEnabled);
    }

    private void enableCallForwardItems() {
        boolean forward = mForwardCalls.isChecked();
        mForwardToNumber.setEnabled(forward);
    }

    /**
     * The prefix calling checkbox may be missing from the layout; in that case the prefix number
     * preference is left as it is.
     */
    private void enablePrefixCallingItems() {
        if (mCustomPrefixCallingEnabled != null) {
            boolean enable = mCustomPrefixCallingEnabled.isChecked();
            mCustomPrefixCallingNumber.setEnabled(enable);
        }
    }

    /**
     * Decides whether the four messaging alert items are usable. When branding marks either the
     * IM/presence or the SMS key as Enabled (user controlled), the current checkbox states decide:
     * for example, IM unchecked and SMS checked gives enable = true. In every other case the
     * stored ImPresence and Sms settings decide and the checkboxes are ignored.
     */
    private void enableMessagingItems() {
        boolean enable = false;

        IGuiKey global = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(
                LocalString.getStr(R.string.GlobalIMPres_PrefKey));
        EGuiVisibility globalIMPresOverride = ClientConfig.get().getGuiVisibility(global);

        IGuiKey globalSMS = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(
                LocalString.getStr(R.string.GlobalSMS_PrefKey));
        EGuiVisibility globalSMSOverride = ClientConfig.get().getGuiVisibility(globalSMS);

        if ((globalIMPresOverride != null && globalIMPresOverride == EGuiVisibility.Enabled)
                || (globalSMSOverride != null && globalSMSOverride == EGuiVisibility.Enabled)) {
            // local control
            if (mGlobalImPresButton.isChecked() || mGlobalSmsButton.isChecked())
                enable = true;
        } else
            // branding control
            if (mSettingsUiCtrl.getBool(ESetting.ImPresence) || mSettingsUiCtrl.getBool(ESetting.Sms)) {
            enable = true;
        }
        mMessagingAlertSoundEnabled.setEnabled(enable);
        mMessagingAlertVibrationEnabled.setEnabled(enable);
        mMessagingFocusTab.setEnabled(enable);
        mMessagingAlertTextTone.setEnabled(enable);
    }

    private void enableNotificationItems() {
        boolean enabled = mNotificationsEnabled.isChecked();
        mNotificationsActiveCallEnabled.setEnabled(enabled);
        mNotificationsMissedCallEnabled.setEnabled(enabled);
        mNotificationsVoicemailEnabled.setEnabled(enabled);
        mNotificationsIMEnabled.setEnabled(enabled);
        mNotificationsSMSEnabled.setEnabled(enabled);
    }

    private void enableIMAPSyncItems() {
        boolean enable = mIMAPSyncEnabled.isChecked();
        mIMAPSyncMailbox.setEnabled(enable);
        mIMAPSyncPassword.setEnabled(enable);
        mIMAPSyncHost.setEnabled(enable);
    }

    /**
     * The logic is inverted: the custom server, user and password fields can be edited only while
     * "use default" is unchecked.
     */
    private void enableRcsProvisionSettings() {
        boolean enable = !mRcsProvisionUseDefault.isChecked();
        mRcsProvisionHttp.setEnabled(enable);
        mRcsProvisionHttps.setEnabled(enable);
        mRcsProvisionUser.setEnabled(enable);
        mRcsProvisionPass.setEnabled(enable);
    }

    /**
     * Builds and shows a dialog whose buttons are added only when their text is not empty, so
     * passing null for the negative text gives a single button. The key decides the buttons' side
     * effects: for the Wi-Fi lock key, the positive button opens the system Wi-Fi IP settings, and
     * the negative one clears the lock box and shows a toast saying Wi-Fi stays as it was. For the
     * contact sync key, the negative button clears the sync box. A null key gives buttons that
     * only dismiss.
     */
    private void showAlertDialog(final String title, String message,
            boolean cancelable, String positiveBtnText, String negotiveBtnText,
            final String key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(cancelable)
                .setIcon(com.solmetro.gd.R.drawable.icon);
        if (!TextUtils.isEmpty(positiveBtnText)) {
            builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Every other key makes the positive button only dismiss; in particular the
                    // contact sync checkbox keeps the checked state the user chose.
                    if (TextUtils.isEmpty(key) == false && key.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
                        startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                    }
                    dialog.dismiss();
                }
            });
        }
        if (!TextUtils.isEmpty(negotiveBtnText)) {
            builder.setNegativeButton(negotiveBtnText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (TextUtils.isEmpty(key) == false && key.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
                                if (mWifiAwake != null) {
                                    mWifiAwake.setChecked(false);
                                }
                                String message = LocalString.getStr(R.string.tWifiRemainsSame,
                                        LocalString.getStr(R.string.tWifiLock));
                                CustomToast.makeCustText(Utils.getContext(), message, Toast.LENGTH_LONG).show();
                            } else if (TextUtils.isEmpty(key) == false && key.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
                                mAutomaticNabSync.setChecked(false);
                            }
                            dialog.dismiss();
                        }
                    });
        }
        // The new dialog and key replace the stored ones; a dialog opened earlier is not dismissed
        // here.
        mAlertDialogKey = key;
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Runs when the Wi-Fi lock box is clicked. If the box is now checked and the system Wi-Fi
     * sleep policy is anything other than NEVER, it asks the user to change that policy: "Yes"
     * opens Wi-Fi settings and "No" clears the box. Unchecking the box shows nothing. Returns true
     * on API 17 and later, false below.
     */
    private boolean wifiRadioAwakeChanged(final String key) {
        boolean result = false;
        // ask the user to change the WiFi sleep policy (API 17+ only)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            ContentResolver contentResolver = Utils.getContext().getContentResolver();
            // Looked up again if init has not yet set the field, so the click can still be
            // handled.
            if (mWifiAwake == null) {
                mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
            }
            // A missing checkbox is treated as unchecked, so no dialog appears.
            boolean isWifiAwake = mWifiAwake != null && mWifiAwake.isChecked();
            if (isWifiAwake && contentResolver != null) {
                int wifiSleepPolicy = Settings.System.getInt(contentResolver,
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d(TAG, "Current System WiFi sleep policy - " + wifiSleepPolicy);
                if (wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
                    showAlertDialog(null,
                            LocalString.getStr(R.string.tRequestWiFiChange),
                            false, getString(R.string.tYes),
                            getString(R.string.tNo), key);
                    }
            }

            // The policy is read a second time only for the log line; it stays -1 when there is no
            // resolver or the read throws.
            int wifiAwake = -1;

            if (contentResolver != null) {
                try {
                    wifiAwake = Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY,
                                                                    Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                } catch (Exception e) {
                    Log.e(TAG, "Wifi policy get error: " + e);
                }
            }

            Log.d(TAG, "Current WiFi sleep policy (after relase) is " + wifiAwake);

            result = true;
        }
        return result;
    }

    /**
     * Checks the Wi-Fi lock checkbox against the system sleep policy when the screen is shown. If
     * the box is checked but the policy is not NEVER, it clears the box and shows an informational
     * dialog with a null key, so its single button only dismisses. Returns the checkbox state read
     * before any clearing: checked plus a non-NEVER policy still returns true, so
     * mWifiAwakeAdjusted stops a repeat until the next pause. An unchecked box returns false, so
     * the check runs again on every connect and resume. Below API 17 only the checkbox state is
     * returned.
     */
    private boolean adjustWifiAwakeCheckbox() {
        if (mWifiAwake == null) {
            mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
        }
        boolean isWifiAwake = mWifiAwake != null && mWifiAwake.isChecked();
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            ContentResolver contentResolver = Utils.getContext().getContentResolver();
            // show dialog to inform user to change wifi settings
            if (isWifiAwake && contentResolver != null) {
                int wifiSleepPolicy = Settings.System.getInt(contentResolver,
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d(TAG, "Current System WiFi sleep policy - " + wifiSleepPolicy);
                if (wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
                    String message = LocalString.getStr(R.string.tInformWiFiChange,
                            LocalString.getStr(R.string.tWifiLock));
                    if (mWifiAwake != null) {
                        mWifiAwake.setChecked(false);
                    }
                    // The dialog reuses the contact sync dialog's title string and can be
                    // cancelled, unlike the dialogs raised by clicks.
                    showAlertDialog(LocalString.getStr(R.string.tNabSyncAutoDlgTitle),
                            message,
                            true, getString(R.string.tOk),
                            null, null);
                }
            }

            // As in wifiRadioAwakeChanged, this second read only feeds the log and stays -1 on
            // failure.
            int wifiAwake = -1;

            if (contentResolver != null) {
                try {
                    wifiAwake = Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY,
                                                                    Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                } catch (Exception e) {
                    Log.e(TAG, "Wifi policy get error: " + e);
                }
            }

            Log.d(TAG, "Current WiFi sleep policy (after relase) is " + wifiAwake);
        }
        return isWifiAwake;
    }

    /**
     * Names the XML layout whose preferences init looks up by key.
     */
    @Override
    protected int getPreferencesXmlResId() {
        return android.support.v7.recyclerview.R.xml.preferences;
    }
   
    /**
     * Runs before the controller is connected. Every later handler relies on the fields assigned
     * here; each lookup returns null when its key is not in the layout, and each cast assumes the
     * layout's preference type.
     */
    @Override
    protected void init() {
        // Called first, so the stored call heads setting is already false when overlay permission
        // is missing, before the checkbox is bound.
        updateCallHeadSetting();
        // resolve clickable preferences before UI controller arrives ...
        setClickablePreferences(new int[] { R.string.ProvisionLogout_PrefKey, R.string.Allow3gCalls_PrefKey,
                R.string.GlobalIMPres_PrefKey, R.string.GlobalSMS_PrefKey, R.string.VideoEnabled_PrefKey,
                R.string.ViewRecordings_PrefKey, R.string.DeleteRecordings_PrefKey, R.string.CustomColor_PrefKey,
                R.string.AudioGain_PrefKey, R.string.ForwardCalls_PrefKey, R.string.CustomPrefixCallingEnabled_PrefKey,
                R.string.NotificationsEnabled_PrefKey, R.string.BatterySaverMode_PrefKey,
                R.string.NabSyncEnabled_PrefKey, R.string.UsePhoneticSorting_PrefKey,
                R.string.RcsProvisionUseDefault_PrefKey, R.string.WifiLock_PrefKey, R.string.IMAPSyncEnabled_PrefKey,
                R.string.AutoRecordOnOff_PrefKey, R.string.LdapEnabled_PrefKey, R.string.UseCallHeads_PrefKey,
                });

        // buttons
        mUseWhenAvailableButton = (CheckBoxPreference) findPreference(getText(R.string.Allow3gCalls_PrefKey));
        mAllowVoipCallsButton = (CheckBoxPreference) findPreference(getText(R.string.AllowVoipCalls_PrefKey));
        mGlobalImPresButton = (CheckBoxPreference) findPreference(getText(R.string.GlobalIMPres_PrefKey));
        mGlobalSmsButton = (CheckBoxPreference) findPreference(getText(R.string.GlobalSMS_PrefKey));
        mVideoEnabledButton = (CheckBoxPreference) findPreference(getText(R.string.VideoEnabled_PrefKey));
        mPhoneticSortingButton = (CheckBoxPreference) findPreference(getText(R.string.UsePhoneticSorting_PrefKey));
        mLogoutButton = findPreference(getText(R.string.ProvisionLogout_PrefKey));
        // Built once, so changeVideoSettingsState always acts on these four preferences, some of
        // which may be null.
        mVideoSubPreferences = new Preference[] {
                findPreference(getText(R.string.VideoSendLandscape_PrefKey)),
                findPreference(getText(R.string.DefaultCameraFront_PrefKey)),
                findPreference(getText(R.string.VideoQualityLevel_PrefKey)),
                findPreference(getText(R.string.VideoRenderingMode_PrefKey)) };

        // check locations
        mForwardCalls = (CheckBoxPreference) findPreference(getText(R.string.ForwardCalls_PrefKey));
        // This early lookup saves both Wi-Fi methods from searching again, though each repeats the
        // lookup while the field is still null.
        mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
        mForwardToNumber = (EditTextPreference) findPreference(getText(R.string.ForwardToNumber_PrefKey));
        mCustomPrefixCallingEnabled = (CheckBoxPreference) findPreference(getText(R.string.CustomPrefixCallingEnabled_PrefKey));
        mCustomPrefixCallingNumber = (EditTextPreference) findPreference(getText(R.string.CustomPrefixCallingNumber_PrefKey));
        mIMAPSyncEnabled = (CheckBoxPreference) findPreference(getText(R.string.IMAPSyncEnabled_PrefKey));
        mIMAPSyncMailbox = (EditTextPreference) findPreference(getText(R.string.IMAPSyncMailbox_PrefKey));
        mIMAPSyncPassword = (EditTextPreference) findPreference(getText(R.string.IMAPSyncPassword_PrefKey));
        mIMAPSyncHost = (EditTextPreference) findPreference(getText(R.string.IMAPSyncHost_PrefKey));

        // notification locations
        mNotificationsEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsEnabled_PrefKey));
        mNotificationsActiveCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsActiveCallEnabled_PrefKey));
        mNotificationsMissedCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsMissedCallEnabled_PrefKey));
        mNotificationsVoicemailEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsVoicemailEnabled_PrefKey));
        mNotificationsIMEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsIMEnabled_PrefKey));
        mNotificationsSMSEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsSMSEnabled_PrefKey));
        mContactSortOrder = (CustomListPreference) findPreference(getText(R.string.ContactSortOrder_PrefKey));
        mContactDisplayOrder = (CustomListPreference) findPreference(getText(R.string.ContactDisplayOrder_PrefKey));
        mLdapSettings = (PreferenceScreen) findPreference(getText(R.string.LdapSettingsScreen_PrefKey));
        mLdapEnabled = (CustomCheckBoxPreference) findPreference(getText(R.string.LdapEnabled_PrefKey));

        // messaging locations
        mMessagingAlertSoundEnabled = (CheckBoxPreference) findPreference(getText(R.string.ImAlertSound_PrefKey));
        mMessagingAlertVibrationEnabled = (CheckBoxPreference) findPreference(getText(R.string.ImAlertVibration_PrefKey));
        mMessagingFocusTab = (CheckBoxPreference) findPreference(getText(R.string.ImFocusTab_PrefKey));
        mMessagingAlertTextTone = (CustRingtonePref2) findPreference(getText(R.string.ImAlertTextTone_PrefKey));
		mBatterySaverMode = (CustomListPreference) findPreference(getText(R.string.BatterySaverMode_PrefKey));
        mAutomaticNabSync = (CheckBoxPreference) findPreference(getText(R.string.NabSyncEnabled_PrefKey));
        mRingtone = (CustRingtonePref2) findPreference(getText(R.string.Ringtone_PrefKey));

        mUseCallHeads = (CustomCheckBoxPreference) findPreference(getText(R.string.UseCallHeads_PrefKey));
        // getting rcs provision locations
        mRcsProvisionUseDefault = (CheckBoxPreference) findPreference(getText(R.string.RcsProvisionUseDefault_PrefKey));
        mRcsProvisionHttp = (EditTextPreference) findPreference(getText(R.string.RcsProvisionHttpServer_PrefKey));
        mRcsProvisionHttps = (EditTextPreference) findPreference(getText(R.string.RcsProvisionHttpsServer_PrefKey));
        mRcsProvisionUser = (EditTextPreference) findPreference(getText(R.string.RcsProvisionUser_PrefKey));
        mRcsProvisionPass = (EditTextPreference) findPreference(getText(R.string.RcsProvisionPass_PrefKey));

        mAutoRecordsOnOff = (CheckBoxPreference) findPreference(getText(R.string.AutoRecordOnOff_PrefKey));
        
    }

    /**
     * Writes go only into mTransaction, so they are saved when onStop commits. The pref object
     * must be an ESetting: null throws a RuntimeException naming the preference, and any other
     * type fails on the cast.
     */
    @Override
    protected void setBoolValue(Object pref, String prefName, boolean val) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null)
        {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }

        mTransaction.set(esetting, val);
    }

    /**
     * Same rules as setBoolValue, for string values.
     */
    @Override
    protected void setStringValue(Object pref, String prefName, String val) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null)
        {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }

        mTransaction.set(esetting, val);
    }

    /**
     * Reads come straight from the settings controller, not from mTransaction, so values written
     * into an uncommitted transaction are not seen here.
     */
    @Override
    protected boolean getBoolValue(Object pref, String prefName) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }

        return mSettingsUiCtrl.getBool(esetting);
    }

    /**
     * Same rules as getBoolValue, for string values.
     */
    @Override
    protected String getStringValue(Object pref, String prefName) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }

        return mSettingsUiCtrl.getStr(esetting);
    }

    /**
     * Starts from the controller's branding visibility map and sets entries to Hidden for each
     * feature that is off, then returns the same map. It is called again on every phone state
     * change through updateVideoPreferencesState, and each call also enables or disables the video
     * sub-preferences as a side effect.
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
        Map<IGuiKey, EGuiVisibility> map = mSettingsUiCtrl.getGuiVisibilities();
        // Video options are hidden and their sub-preferences disabled when the video feature is
        // off or the device model string equals one particular model.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || Utils.getDeviceModel().equals("GT-S7560M")) {
            changeVideoSettingsState(false);
            map.put(keyMap.getGuiKey(R.string.VideoSettingsCateg_PrefKey), EGuiVisibility.Hidden);
        }
        else {
            changeVideoSettingsState(true);
        }

        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)) {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertSound_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertVibration_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertTextTone_PrefKey)), EGuiVisibility.Hidden);
        }
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync)) {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncCateg_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncMailbox_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncPassword_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncHost_PrefKey)), EGuiVisibility.Hidden);
            // Besides hiding the IMAP items, the enable checkbox itself is disabled.
            mIMAPSyncEnabled.setEnabled(false);
        }
        Log.d(TAG, "FeatureLdap Value:" + mSettingsUiCtrl.getBool(ESetting.FeatureLdap));
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureLdap)){
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.LdapSettingsCateg_PrefKey)), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.NabSyncCateg_PrefKey)), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.callRecordingEnabled()) {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallRecordingCateg_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AutoRecordOnOff_PrefKey)), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureCustomPrefixCalling)) {
    	    map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingCateg_PrefKey)), EGuiVisibility.Hidden);
    	    map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey)), EGuiVisibility.Hidden);
    	    map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingNumber_PrefKey)), EGuiVisibility.Hidden);
        }

        if(!mSettingsUiCtrl.getBool(ESetting.FeatureAudioMeters))
            map.put(keyMap.getGuiKeyByPrefName( LocalString.getStr(R.string.ShowAudioMeters_PrefKey)), EGuiVisibility.Hidden);

        if(!mSettingsUiCtrl.getBool(ESetting.FeatureRCS))
        {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RcsSettings_PrefKey)), EGuiVisibility.Hidden);
        }
        
        // Login options follow provisioning: with both flags on, auto login and logout are made
        // Enabled. With login options on but provisioning off, they are Hidden. With login options
        // off, the branding map's values stay.
        if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) && 
           mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            map.put(keyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Enabled);
            map.put(keyMap.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Enabled);
            map.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Enabled);
        }
        else if (!mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) &&
                  mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)){
            map.put(keyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureChromecast)) {
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastCateg_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastEnabled_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastLocalIp_PrefKey)), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastRemoteIp_PrefKey)), EGuiVisibility.Hidden);
        }

        // Runs after the provisioning branches, so the logout entry ends up Hidden whatever those
        // branches chose for it.
        map.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);

        // Group hiding runs last, after every per-feature entry above has been set, and covers the
        // key map's global roots.
        VisibilitiesHelper.hideEmptyGroups(keyMap, keyMap.getGlobalRoots(), map);
        return map;
    }

    /**
     * Runs once the UI controller is available. It brings every dependent item in line with the
     * current checkbox and setting values, fills in the contact sync summary, checks the Wi-Fi
     * lock, colors the logout button and sets the video state. Registering as a phone observer
     * here is undone in onDestroy.
     */
    @Override
    protected void onConnected(IUIController c) {
        super.onConnected(c);
        if (mSettingsUiCtrl.genbandEnabled()) {
            // When genbandEnabled returns true, the mobile data option shows a different title.
            mUseWhenAvailableButton.setTitle(R.string.tUseWhenAvailable);
        }

        mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
        changeVideoSettingsState(mSettingsUiCtrl.getBool(ESetting.VideoEnabled));
        enableCallForwardItems();
        enablePrefixCallingItems();
        enableNotificationItems();
        enableContactOrderItems();
        enableMessagingItems();
        enableIMAPSyncItems();
        enableRcsProvisionSettings();
        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            CheckBoxPreference nabSyncButton = (CheckBoxPreference) findPreference(getText(R.string.NabSyncEnabled_PrefKey));
            // The last sync time is turned into a Date as milliseconds since the epoch and shown
            // in the device's date and time formats; 0 means no sync has happened, and the summary
            // then shows the "never" text.
            long date = mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime();
            if (date != 0) {
                Date lastSyncDate = new Date(date);
                nabSyncButton.setSummary(LocalString.getStr(R.string.tNabSyncLastDate,
                        String.format("%s %s", DateFormat.getDateFormat(Utils.getContext()).format(lastSyncDate),
                                DateFormat.getTimeFormat(Utils.getContext()).format(lastSyncDate))));
            } else {
                nabSyncButton.setSummary(LocalString.getStr(R.string.tNabSyncNever));
            }
        }

        // Skipped when onResume has already done the Wi-Fi check since the last pause.
        if(mWifiAwakeAdjusted == false) {
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
        }

        // Inflates the logout preference's view without a parent and colors its button in the
        // login button style; any failure is only logged, and the screen works without the
        // coloring.
        try {
        	ViewGroup viewGroup = (ViewGroup)mLogoutButton.getView(null, null);
        	List<ColoringData> list = new ArrayList<>();
        	list.add(new ColoringData(
        			com.solmetro.gd.R.id.btnPreference,
        			null, 
                    null, 
        			ColoringHelper.EColoringMode.LoginButton,
        			true));
        	ColoringHelper.colorViews(viewGroup, list);
        }
        catch (Exception e){
        	Log.w(TAG, "Logout button not colored!");
        }
        // Applied after the enable calls above, so during an active call the video options end up
        // disabled even though the stored VideoEnabled setting was applied just before.
        updateVideoPreferencesState();
        mUiController.getPhoneUICBase().getObservable().attachObserver(this);
    }

    @Override
    public void OnCallDataUpdated(CallData pCallData) {}

    @Override
    public void onBlueToothStateChanged(boolean pIsConnected) {}

    @Override
    public void onCallQualityChanged(int pQuality) {}

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType pStatus) {}

    @Override
    public void onMissedCall() {}

    @Override
    public void onNativeCallTerminated() {}

    @Override
    public void onNewCommLog(ICommLog pCommLog) {}

    /**
     * Each phone state change recomputes the video option state, so the options lock when a call
     * starts and unlock when it ends.
     */
    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState pState, Object[] pArgs) {
        updateVideoPreferencesState();
    }

    @Override
    public void onPktLossInfo(int pPercPktLoss) {}

    @Override
    public void onPoorNetworkQuality(boolean pPoor) {}

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState servState) {}

    @Override
    public void onWiredHeadsetStateChanged(boolean pIsConnected) {}

    @Override
    public void onPhoneUIShutdown() {}

    @Override
    public void onNoAudioFix(CallData pCallData, INetworkCtrlObserver.EConnType pConn) {}

    @Override
    public void onSetAddCallPhoneNumber(String pNumber) {}

    @Override
    public void onUIEventCallback(int pEventId, Object[] pData) {}


    /**
     * Repeats the Wi-Fi lock check on return to the screen, for example after the user has changed
     * the sleep policy in system settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!mWifiAwakeAdjusted) {
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
        }
    }

    /**
     * Clearing the flag makes the next onResume or onConnected check the Wi-Fi lock again.
     */
    @Override
    public void onPause() {
        super.onPause();

        mWifiAwakeAdjusted = false;
    }

    @Override
    public void onDestroy() {
        // Detaches before the base class is destroyed, so the phone controller stops calling into
        // this fragment.
        mUiController.getPhoneUICBase().getObservable().detachObserver(this);
        super.onDestroy();
        mWifiAwakeAdjusted = false;
    }

    @Override
    public void onGoodQualityProven() {
    }

    @Override
    public void onSetPhoneNumber(String aNumber) {
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onForceCallUi() {
    }

    /**
     * When overlay permission is missing, writes false for call heads straight to the settings
     * controller, outside mTransaction, so the stored value cannot claim call heads while drawing
     * overlays is not allowed.
     */
    private void updateCallHeadSetting(){
        if (!checkCallHeadsPermission()) {
            Controllers.get().settings.set(ESetting.UseCallHeads, false);
        }
    }

    /**
     * Enables the video checkbox only when its visibility entry is Enabled and the phone is idle
     * or has no calls. For example, with one active call (state not idle, count 1) the checkbox
     * and all four sub-preferences are disabled. When idle and visible, the sub-preferences follow
     * the checkbox. When idle but not Enabled, they follow the stored VideoEnabled setting.
     */
    private void updateVideoPreferencesState() {
        IPhoneUIEvents uiEvents = mUiController.getPhoneUICBase().getUICtrlEvents();
        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
        // Recomputing the full visibility map also calls changeVideoSettingsState, and the calls
        // below then override that result.
        Map<IGuiKey, EGuiVisibility> map = getPreferenceVisibilities();

        boolean isVisible = map.get(keyMap.getGuiKey(R.string.VideoEnabled_PrefKey)) == EGuiVisibility.Enabled;
        if(uiEvents.getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eIdle || uiEvents.getCallCount() == 0) {
            mVideoEnabledButton.setEnabled(isVisible);
            changeVideoSettingsState(isVisible ? mVideoEnabledButton.isChecked() : mSettingsUiCtrl.getBool(ESetting.VideoEnabled));
        }
        else{
            mVideoEnabledButton.setEnabled(false);
            changeVideoSettingsState(false);
        }
    }
}
