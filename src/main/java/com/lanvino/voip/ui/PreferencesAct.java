/*
 * Settings screen that loads its preference tree from XML, hides entries for features that are
 * turned off, and maps each preference to an ESetting on the settings controller. Reads go
 * straight to the controller, while writes are collected in an update transaction. onStop opens
 * that transaction, lets the base class run, then commits it and shows a toast if anything
 * changed. Clicks on the logout, recordings, custom colour and audio gain entries are handled in
 * onPreferenceClick. In one controller mode, onConnected and the 3G click keep the VoIP-calls
 * checkbox enabled only while the 3G checkbox is checked.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.Map;

public class PreferencesAct extends SettingsActivityBase {
	private static final String LOG_TAG = PreferencesAct.class.getSimpleName();

	private CheckBoxPreference mUseWhenAvailableButton;
	private CheckBoxPreference mAllowVoipCallsButton;
	private Preference mLogooutButton;

	/**
	 * Assigned at the start of onStop; setStringValue and setBoolValue write into it, so they
	 * depend on onStop having created it.
	 */
	SettingsCtrl.SettingsUpdateTransaction mTransaction;

	@Override
	protected void loadPreferencesFromResource() {
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities(){

		IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
		// Extra Hidden entries are added to this map below, on top of the visibilities the
		// controller already reports.
		Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUiCtrl.getGuiVisibilities();

		// Video is looked up by resource id through getGuiKey, while the other checks look up keys
		// by preference name string.
		if(!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo)){    // video functionality disabled
			visibilities.put(guiKeyMap.getGuiKey(R.string.VideoSettingsCateg_PrefKey), EGuiVisibility.Hidden);
		}

		// Without the IM feature, the messaging category and each IM, presence, SMS and alert
		// preference are all marked Hidden.
		if(!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)){
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertSound_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertVibration_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertTextTone_PrefKey)), EGuiVisibility.Hidden);
		}

		if(!mSettingsUiCtrl.getBool(ESetting.FeatureLdap)){
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.LdapSettingsCateg_PrefKey)), EGuiVisibility.Hidden);
		}

		if(!mSettingsUiCtrl.getBool(ESetting.FeatureCallRecording)){
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallRecordingCateg_PrefKey)), EGuiVisibility.Hidden);
		}

		if(!mSettingsUiCtrl.getBool(ESetting.FeatureAudioMeters)){
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ShowAudioMeters_PrefKey)), EGuiVisibility.Hidden);
		}

		// Hide all categories which would be empty after hiding the children above
		VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getGlobalRoots(), visibilities);
		
		return visibilities;
	}

	@Override
	protected String getStringValue(Object setting, String prefKey) {
		// A setting that is not an ESetting throws ClassCastException here; a null one throws a
		// RuntimeException that names the preference key.
		ESetting esetting = (ESetting)setting;
		if(esetting == null) throw new RuntimeException("Invalid setting object: " + prefKey);
		return mSettingsUiCtrl.getStr(esetting);
	}

	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {
		ESetting esetting = (ESetting)setting;
		if(esetting == null) throw new RuntimeException("Invalid setting object: " + prefKey);
		return mSettingsUiCtrl.getBool(esetting);
	}

	@Override
	protected void setStringValue(Object setting, String prefKey, String value) {
		ESetting esetting = (ESetting)setting;
		if(esetting == null) throw new RuntimeException("Invalid setting object: " + prefKey);
		// Nothing is applied yet; the value sits in mTransaction until commitUpdates runs in
		// onStop.
		mTransaction.set(esetting, value);
	}

	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean value) {
		ESetting esetting = (ESetting)setting;
		if(esetting == null) throw new RuntimeException("Invalid setting object: " + prefKey);
		mTransaction.set(esetting, value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, LOG_TAG + "::onCreate()");
		super.onCreate(savedInstanceState);

		mLogooutButton = findPreference(getText(R.string.ProvisionLogout_PrefKey));
		// Only keys registered here are delivered to onPreferenceClick.
		setClickablePreferences(new int[] { 
				R.string.ProvisionLogout_PrefKey, 
				R.string.Allow3gCalls_PrefKey, 
				R.string.ViewRecordings_PrefKey,
				R.string.DeleteRecordings_PrefKey,
				R.string.CustomColor_PrefKey,
				R.string.AudioGain_PrefKey});
		
		// The 3G checkbox doubles as the "use when available" switch that decides whether
		// mAllowVoipCallsButton is enabled.
		mUseWhenAvailableButton = (CheckBoxPreference) findPreference(getText(R.string.Allow3gCalls_PrefKey));
		mAllowVoipCallsButton = (CheckBoxPreference) findPreference(getText(R.string.AllowVoipCalls_PrefKey));
	}

	@Override
	protected void onConnected(IUIController uiCtrl){
		super.onConnected(uiCtrl);

		if (mSettingsUiCtrl.genbandEnabled()){
			// In this mode the 3G checkbox is retitled, and the VoIP checkbox follows its checked
			// state; onPreferenceClick applies the same rule again on each 3G click.
			mUseWhenAvailableButton.setTitle(com.lanvino.voip.R.string.tUseWhenAvailable);

			// disable mAllowVoipCallsButton when mUseWhenAvailableButton unchecked
			mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
		}
	}

	@Override
	protected void onStop(){
		// The transaction is opened before super.onStop so that values written through the setters
		// during it are collected and then committed in one step.
		mTransaction = mSettingsUiCtrl.startUpdateTransaction();
		super.onStop();
		boolean settingsChanged = mTransaction.commitUpdates();
		if(settingsChanged){
			CustomToast.makeText(this, R.string.tSettingsUpdated, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		super.onPreferenceClick(preference);
		String prefKey = preference.getKey();
		com.lanvino.common.util.Log.d(LOG_TAG, "OnPreferenceClick() preference = " + prefKey);

		if(prefKey.equals(LocalString.getStr(R.string.ProvisionLogout_PrefKey))){
			
			//if once only, we need to turn feature back on!
			if(mUiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioningOnce))
				mUiController.getSettingsUICBase().getUICtrlEvents().set(ESetting.FeatureProvisioning, true);  
				
			// When FeatureProvisioningOnce is set, FeatureProvisioning has just been switched back
			// on, so this check passes and logout runs. With provisioning off, the click falls
			// through to return false.
			if(mUiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)){
				getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
				// The activity closes once logout has been requested.
				finish();
					
				return true;
			}
		}
		else if(prefKey.equals(LocalString.getStr(R.string.Allow3gCalls_PrefKey))){
			if (mSettingsUiCtrl.genbandEnabled()){
				mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
				return true;
			}
		}
		else if(prefKey.equals(LocalString.getStr(R.string.ViewRecordings_PrefKey))){
			RecordingUtils.viewAll(this);
			return true;
		}
		else if(prefKey.equals(LocalString.getStr(R.string.DeleteRecordings_PrefKey))){
			RecordingUtils.deleteAll(this);
			return true;
		}
		else if(prefKey.equals("CustomColor_PrefKey")){
			// Save-on-stop is turned off before the colour picker opens, because starting that
			// activity stops this one.
			super.setSaveSettingsOnStop(false);
			Intent intent = new Intent(PreferencesAct.this, CustomColorPickerPreferenceActivity.class);
			startActivity(intent);
			return true;
	    }
		else if(prefKey.equals("AudioGain_PrefKey")){
			Intent intent = new Intent(PreferencesAct.this, AudioGainPreferenceActivity.class);
			startActivity(intent);
			return true;
	    }
		
		// Unknown keys, and logout or 3G clicks whose feature checks fail, end here.
		return false;
	}
 
	


	
}
