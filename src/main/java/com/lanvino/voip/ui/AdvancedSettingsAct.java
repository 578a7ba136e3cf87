/*
 * Advanced settings screen that plugs into SettingsActivityBase by supplying the preference XML,
 * the visibility map and get/set hooks keyed by ESetting. On connection it unchecks and disables
 * the G.729 and AMR-WB codec checkboxes when the license or app feature is missing, and it
 * prepares the sortable codec lists. Writes are staged in mTransaction, which onStop opens, fills
 * with the codec order of each codec group and commits, showing a toast only when the commit
 * reports a change. Clicks on three action entries send the log, delete the log or open call
 * statistics.
 */
package com.lanvino.voip.ui;
import com.lanvino.voip.ui.settings.preferences.core.SortableCheckBoxPref;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;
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
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

import java.util.Map;

/**
 * Displays advanced settings screen.
 */
public class AdvancedSettingsAct extends SettingsActivityBase {

    private static final String LOG_TAG = "AdvancedSettingsAct"; 
    /**
     * Cell and WiFi checkbox pairs for G.729 and AMR-WB are looked up in onCreate so that
     * onConnected can uncheck and disable them.
     */
    private CheckBoxPreference mG729Preference;
    private CheckBoxPreference mG729WifiPreference;
    private CheckBoxPreference mAMRWBPreference;
    private CheckBoxPreference mAMRWBWifiPreference;

  
    @Override
    protected void loadPreferencesFromResource() {
    	addPreferencesFromResource(R.xml.advanced_settings);
    }
    
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
    	IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
    	Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUiCtrl.getGuiVisibilities();
		// The video codec screens are hidden before hideEmptyGroups runs, so a parent group left
		// with nothing visible is hidden as well.
		if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo)) {
			// If video is not a feature, hide
			// video codec elements
			visibilities.put(guiKeyMap.getGuiKey(R.string.WiFiVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKey(R.string.CellVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
		}
    	VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getGlobalRoots(), visibilities);
    	return visibilities;
    }
    
    @Override
    protected String getStringValue(Object setting, String prefKey) {
    	// The setting object is the preference's ESetting tag. A null one throws with the
    	// preference key in the message, and an object of another type fails the cast with
    	// ClassCastException; the three hooks below follow the same rule.
    	ESetting esetting = (ESetting)setting;
    	if (esetting==null) {
    		throw new RuntimeException("Invalid setting object: " + prefKey);
    	}
		return mSettingsUiCtrl.getStr(esetting);
    }
    
    @Override
    protected boolean getBoolValue(Object setting, String prefKey) {
    	ESetting esetting = (ESetting)setting;
    	if (esetting==null) {
    		throw new RuntimeException("Invalid setting object: " + prefKey);
    	}    	
    	return mSettingsUiCtrl.getBool(esetting);
    }
    
    @Override
    protected void setStringValue(Object setting, String prefKey, String value) {
    	ESetting esetting = (ESetting)setting;
    	if (esetting==null) {
    		throw new RuntimeException("Invalid setting object: " + prefKey);
    	}    	
    	// The value is staged in the transaction rather than written straight away, and it takes
    	// effect when onStop commits.
    	mTransaction.set(esetting, value);
    }
    
    @Override
    protected void setBoolValue(Object setting, String prefKey, boolean value) {
    	ESetting esetting = (ESetting)setting;
    	if (esetting==null) {
    		throw new RuntimeException("Invalid setting object: " + prefKey);
    	}    	
    	mTransaction.set(esetting, value);    	
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        // Each of these keys must resolve to a CheckBoxPreference, or the cast fails.
        mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));
        mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
        mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
        mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));

        CustomEditTextPreference stunServer = (CustomEditTextPreference)findPreference(
                LocalString.getStr(R.string.StunSrv_PrefKey));
        // The STUN server entry and the RTP start port each get their own input validation, and
        // both must be CustomEditTextPreference for the casts to hold.
        stunServer.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);

        CustomEditTextPreference rtpPort = (CustomEditTextPreference)findPreference(
                LocalString.getStr(R.string.RTPPortStart_PrefKey));
        rtpPort.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.ePortInterval);
        
        // These three keys are the only ones onPreferenceClick acts on; any other click returns
        // false there.
        setClickablePreferences(
                new int[]{
                        R.string.SendLog_PrefKey, 
                        R.string.DeleteLog_PrefKey,
                        R.string.CallStatistics_PrefKey
                });
    }

    
    @Override
    protected void onConnected(IUIController uiCtrl)
    {
        Log.d(LOG_TAG, "onConnected()");
        // The base class connects first, and the checks below then read mUiController and
        // mSettingsUiCtrl.
        super.onConnected(uiCtrl);
        
        ILicenseUiCtrlActions licenseUiCtrl = mUiController.getLicenseUICBase().getUICtrlEvents();
        // in case G.729 IS NOT licensed, uncheck and disable corresponding preferences
        if(!licenseUiCtrl.isLicensed(ELicenseType.eG729License)) {
            mG729Preference.setChecked(false);
            mG729Preference.setEnabled(false);
            mG729WifiPreference.setChecked(false);
            mG729WifiPreference.setEnabled(false);
        }
        
        // AMR-WB is gated by an app feature flag rather than a license, and both of its boxes are
        // unchecked and locked the same way.
        if(!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb)) {
            mAMRWBPreference.setChecked(false);
            mAMRWBPreference.setEnabled(false);
            mAMRWBWifiPreference.setChecked(false);
            mAMRWBWifiPreference.setEnabled(false);
        }

        // Prepares the sortable codec checkboxes across the whole screen; their order is what
        // updateCodecPriorities later reads back as priority.
        SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
    }
    
    /**
     * Created only in onStop; the set hooks above stage their changes into it.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;
    
    /**
     * Reads the stored priority map for eSetting and overwrites the entry of each
     * SortableCheckBoxPref child with its negated order, then writes the map into settings. Codecs
     * that have no sortable child in this group keep the priority they already had.
     */
    private void updateCodecPriorities(int stringIdOfCodecsParentPref, ESetting eSetting, ISettings settings) {
        PreferenceGroup prefGroup = (PreferenceGroup) this
                .findPreference(LocalString.getStr(stringIdOfCodecsParentPref));

        // A group that is not found is logged as hidden, and nothing is written for its setting.
        if(prefGroup==null)
        {
            com.lanvino.common.util.Log.w(LOG_TAG,"codec screen with prefKey=="+
                    LocalString.getStr(stringIdOfCodecsParentPref)+" is hidden");
            return;
        }
        
        // get current settings
        Map<ECodecType, Integer> priorities = mSettingsUiCtrl.getMap(eSetting, ECodecType.class,Integer.class);
        // populate map of codec priorities with data from SettingsActivity content using current order to
        // set priorities.
        int cnt = prefGroup.getPreferenceCount();
        for (int i=0; i<cnt; i++) {
               Preference prefI = prefGroup.getPreference(i);
            if(prefI instanceof SortableCheckBoxPref) {

                // The preference key maps to a GuiKey whose tag is the codec's ESetting, and the
                // codec type is derived from that.
                ESetting setting = (ESetting) mSettingsUiCtrl.getGuiKeyMap().
                        getGuiKeyByPrefName(prefI.getKey()).getTag();
                ECodecType eCodecType = ECodecType.getCodecType(setting);
                // Negating the order makes the first child rank highest: orders 0, 1 and 2 become
                // priorities 0, -1 and -2.
                int priority = -prefI.getOrder();
                priorities.put(eCodecType, priority);
            }
        }
        settings.set(eSetting, priorities);
    }

    @Override
    protected void onStop() {
        // A fresh transaction is opened on each stop, and all four codec groups are written into
        // it before the base onStop runs. The commit happens only after the base onStop returns.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();    
        updateCodecPriorities(R.string.CellCodecsScreen_PrefKey,ESetting.CodecPrioritiesCell,mTransaction);
        updateCodecPriorities(R.string.WiFiCodecsScreen_PrefKey,ESetting.CodecPrioritiesWifi,mTransaction);
        updateCodecPriorities(R.string.CellVideoCodecsScreen_PrefKey,ESetting.VideoCodecPrioritiesCell,mTransaction);
        updateCodecPriorities(R.string.WiFiVideoCodecsScreen_PrefKey,ESetting.VideoCodecPrioritiesWifi,mTransaction);
        super.onStop();

        // commitUpdates reports whether anything changed, and the toast appears only when it
        // returns true.
        boolean settingsChanged = mTransaction.commitUpdates();

        if (settingsChanged) {
            CustomToast.makeText(this, R.string.tSettingsUpdated, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    private INotificationsUiController getStBarUICtrlEvents() {
        return mUiController.getStatusBarUICBase().getUICtrlEvents();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for the three action keys and false for anything else; the base handler is
        // always called first and its result is ignored.
        boolean handled = true;
        super.onPreferenceClick(preference);
        String prefKey = preference.getKey();
        com.lanvino.common.util.Log.d(LOG_TAG, "OnPreferenceClick() preference = "+ prefKey);

        if (prefKey.equals(LocalString.getStr(R.string.SendLog_PrefKey))) {
            // The full log, verbose or not: nothing writes the simplified log.
            INotificationsUiController stb = getStBarUICtrlEvents();
            BriaSendLog bsl = new BriaSendLog(this, mUiController, stb);
            bsl.uploadFile();
            // The uploader is handed to the base class after uploadFile has been called on it.
            setBriaSendLog(bsl);
        }  else if(prefKey.equals(LocalString.getStr(R.string.DeleteLog_PrefKey))) {
            // Whether the log file was deleted decides between an info and an error status bar
            // message.
            if (com.lanvino.common.util.Log.deleteFile()) {
                getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tStatusBarMessageLogDeleted),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            } else {
                getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            }
        } else if (prefKey.equals(LocalString.getStr(R.string.CallStatistics_PrefKey))) {
            // Opens the call statistics in a dialog owned by this activity.
            CallStatisticsDialog csd = new CallStatisticsDialog(this);
            csd.show();
        } else {
            handled = false;
        }
        
        return handled;
    }

}
