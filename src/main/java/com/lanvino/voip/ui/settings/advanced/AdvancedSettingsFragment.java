/*
 * Backs the advanced settings screen with a preference fragment. Values are read straight from the
 * settings UI controller and written into a SettingsUpdateTransaction that onStop opens, fills and
 * commits. On connection, codec check boxes are unchecked and disabled when their licence or
 * feature is missing, and the video codec screens are hidden when the video feature is off. When
 * the screen stops, the row order of each shown codec screen becomes a priority map in the same
 * transaction. Clicks on three preferences send the log, delete it or show call statistics.
 */
package com.lanvino.voip.ui.settings.advanced;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.SortableCheckBoxPref;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

import java.util.Map;

/**
 * The advanced settings of the More tab, as the older AdvancedSettingsAct shows them: values are
 * read from the settings controller and written back in one transaction when the screen stops.
 */
public class AdvancedSettingsFragment extends SettingsFragmentBase {
    private static final String TAG = AdvancedSettingsFragment.class.getSimpleName();

    /**
     * Exists only from the start of onStop onward, so setBoolValue and setStringValue, which write
     * into it, may run only after onStop has created it.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;

    private CheckBoxPreference mG729Preference;
    private CheckBoxPreference mG729WifiPreference;
    private CheckBoxPreference mAMRWBPreference;
    private CheckBoxPreference mAMRWBWifiPreference;

    @Override
    protected int getPreferencesXmlResId() {
        return R.xml.advanced_settings;
    }

    @Override
    protected void init() {
        setClickablePreferences(new int[] { R.string.SendLog_PrefKey, R.string.DeleteLog_PrefKey,
                R.string.CallStatistics_PrefKey });

        // Kept as fields so onConnected can uncheck and disable them once the licence and feature
        // state is known.
        mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));
        mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
        mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
        mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));

        ((CustomEditTextPreference) findPreference(getText(R.string.StunSrv_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);
        ((CustomEditTextPreference) findPreference(getText(R.string.RTPPortStart_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
    }

    @Override
    protected void onConnected(IUIController c) {
        super.onConnected(c);
        // An unlicensed G.729 or a missing AMR-WB feature leaves the codec unchecked and disabled.
        if (!mUiController.getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eG729License)) {
            mG729Preference.setChecked(false);
            mG729Preference.setEnabled(false);
            mG729WifiPreference.setChecked(false);
            mG729WifiPreference.setEnabled(false);
        }
        // AMR-WB depends on an app feature flag rather than a licence, and both of its boxes are
        // switched off together.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb)) {
            mAMRWBPreference.setChecked(false);
            mAMRWBPreference.setEnabled(false);
            mAMRWBWifiPreference.setChecked(false);
            mAMRWBWifiPreference.setEnabled(false);
        }
        SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
    }

    @Override
    public void onStop() {
        // The codec orders and the values saved by super.onStop() go out in one commit.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();
        // Audio and video, cell and Wi-Fi: four codec screens, each mapped to its own priority
        // setting.
        updateCodecPriorities(R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell, mTransaction);
        updateCodecPriorities(R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi, mTransaction);
        updateCodecPriorities(R.string.CellVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesCell, mTransaction);
        updateCodecPriorities(R.string.WiFiVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesWifi, mTransaction);
        // The setters below write into mTransaction, so it must be opened before super.onStop()
        // saves the values.
        super.onStop();
        if (mTransaction.commitUpdates() == true) {
            CustomToast.makeCustText(getActivity(), getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the on-screen order of one codec screen into its priority map (top row highest); a
     * hidden screen leaves its priorities untouched.
     */
    private void updateCodecPriorities(int codecsScreenKeyId, ESetting eSetting, ISettings settings) {
        // findPreference returns null when the screen is not in the preference tree, which the log
        // reports as hidden.
        PreferenceGroup prefGroup = (PreferenceGroup) findPreference(LocalString.getStr(codecsScreenKeyId));
        if (prefGroup == null) {
            Log.w(TAG, "codec screen with prefKey==" + LocalString.getStr(codecsScreenKeyId) + " is hidden");
            return;
        }
        // Starts from the stored map, so codecs that are not on this screen keep their old
        // priorities and only the listed ones are overwritten.
        Map<ECodecType, Integer> priorities = mSettingsUiCtrl.getMap(eSetting, ECodecType.class, Integer.class);
        for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
            Preference pref = prefGroup.getPreference(i);
            // Other preference kinds in the group are skipped and get no priority.
            if (pref instanceof SortableCheckBoxPref) {
                // The preference key is mapped back through the GUI key map to its ESetting tag,
                // which names the codec.
                ESetting setting = (ESetting) mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pref.getKey()).getTag();
                // Negating the order gives the top row the highest priority: rows with orders 0, 1
                // and 2 get 0, -1 and -2.
                priorities.put(ECodecType.getCodecType(setting), -pref.getOrder());
            }
        }
        // Only goes into the transaction here; nothing is stored until onStop commits it.
        settings.set(eSetting, priorities);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = true;
        // The base handler runs first and its result is ignored; this method's own result decides.
        super.onPreferenceClick(preference);
        String key = preference.getKey();
        Log.d(TAG, "OnPreferenceClick() preference = " + key);
        INotificationsUiController notifications = mUiController.getStatusBarUICBase().getUICtrlEvents();

        // Keys are compared with the localized key strings, so each branch matches exactly one of
        // the clickable keys set in init.
        if (key.equals(LocalString.getStr(R.string.SendLog_PrefKey))) {
            // The full log, verbose or not: nothing in this version writes the simplified log.
            BriaSendLog bsl = new BriaSendLog(getActivity(), mUiController, notifications);
            bsl.uploadFile();
            // The base class keeps the uploader through setBriaSendLog once the upload has
            // started.
            setBriaSendLog(bsl);
        } else if (key.equals(LocalString.getStr(R.string.DeleteLog_PrefKey))) {
            // Log.deleteFile reports success as a boolean, which is shown as either a status or an
            // error message in the status bar.
            if (Log.deleteFile()) {
                notifications.sendNewStatusMsg(LocalString.getStr(R.string.tStatusBarMessageLogDeleted),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            } else {
                notifications.sendNewErrorMsg(LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            }
        } else if (key.equals(LocalString.getStr(R.string.CallStatistics_PrefKey))) {
            new CallStatisticsDialog(getActivity()).show();
        } else {
            // Any other key is reported as not handled.
            result = false;
        }
        return result;
    }

    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
        // The controller's visibility map is extended here with the video codec screens when video
        // is off.
        Map<IGuiKey, EGuiVisibility> map = mSettingsUiCtrl.getGuiVisibilities();
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo)) {
            map.put(keyMap.getGuiKey(R.string.WiFiVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
            map.put(keyMap.getGuiKey(R.string.CellVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
        }
        // Called after the video entries are set, so it sees them in the map.
        VisibilitiesHelper.hideEmptyGroups(keyMap, keyMap.getGlobalRoots(), map);
        return map;
    }

    @Override
    protected void setBoolValue(Object pref, String prefName, boolean val) {
        // A null setting object has no ESetting to write, so the exception carries the preference
        // name; an object that is not an ESetting fails at this cast with a ClassCastException.
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }
        // Written to the open transaction, not to the controller, so the value takes effect only
        // on commit.
        mTransaction.set(esetting, val);
    }

    @Override
    protected void setStringValue(Object pref, String prefName, String val) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }
        mTransaction.set(esetting, val);
    }

    @Override
    protected boolean getBoolValue(Object pref, String prefName) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }
        // Reads go straight to the settings controller, not the transaction, so a value that is
        // set but not yet committed is not seen here.
        return mSettingsUiCtrl.getBool(esetting);
    }

    @Override
    protected String getStringValue(Object pref, String prefName) {
        ESetting esetting = (ESetting) pref;
        if (esetting == null) {
            throw new RuntimeException("Invalid setting object: " + prefName);
        }
        return mSettingsUiCtrl.getStr(esetting);
    }
}
