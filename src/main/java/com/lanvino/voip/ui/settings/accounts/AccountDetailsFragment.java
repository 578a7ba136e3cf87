/*
 * Builds the settings screen for one account: either a new account made from the create template
 * or an existing account being edited. onConnected reads the action (eCreateNew or eEdit) from the
 * accounts controller and sets mAccount before the base class connects. Every preference reads and
 * writes mAccount through the get/set value overrides. Dial-plan settings are stored as maps, and
 * the preference key picks which map element a preference edits. getPreferenceVisibilities starts
 * from the account's or the template's visibilities and then adjusts them for features, licensing
 * and Genband settings. When an account is enabled, it makes every account preference read-only
 * except a fixed set. onStop saves the account; the first save of a new account creates it and
 * turns the screen into an edit of that account.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ReadOnlyTextPreference;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference.EPreferenceValidationMethod;
import com.lanvino.voip.ui.settings.preferences.core.CustomListPreference;
import com.lanvino.voip.ui.settings.preferences.core.WebButtonPreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings of the account details screen, for creating a new account or editing an existing one.
 * Every preference reads from and writes to mAccount, and changes are saved in onStop. A new
 * account is created on the first stop; after that the screen switches to editing that account.
 */
public class AccountDetailsFragment extends SettingsFragmentBase implements DialogInterface.OnClickListener, IAccountsUiCtrlObserver{

	private static final String LOG_TAG = "AccountDetailsFragment";

	/**
	 * Static and shared by every instance of the fragment; it is filled once, on the first init.
	 * Each pair holds the string resource id of a preference key and the validation method set on
	 * that CustomEditTextPreference.
	 */
	private static ArrayList<Pair<Integer, EPreferenceValidationMethod>> msCustomEditPrefKey_ValidationMethod_pairs;

	private IAccountsUiCtrlActions mAccountsUiCtrl;
	/**
	 * For eCreateNew this is an unsaved Account built from the template. Once saveChanges creates
	 * the stored account, this field is replaced by that account.
	 */
	private Account mAccount;
	/**
	 * Set in onConnected and used in onPreferenceClick to write the global Allow3gCall setting
	 * when the use-when-available box is toggled.
	 */
	private ISettingsUiCtrlActions mSettingUiCtrl;
	/**
	 * Holds the informational dialog from showAlertDialog(title, message) until its OK button
	 * clears it.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Either eCreateNew or eEdit in practice. It is read from the controller in onConnected and
	 * switched to eEdit after a successful create.
	 */
	private EAccountAction meAccountAction;
	private CheckBoxPreference mEnableVideoChk;
	private CheckBoxPreference mAlwaysOfferVideoChk;
	private CheckBoxPreference mAutoSendVideoChk;
	private CheckBoxPreference mAutoSpeakerOnChk;
	private CheckBoxPreference mImAndPresChk;
	private CheckBoxPreference mSMSPresChk;
	private CheckBoxPreference mPresAgentChk;
	/**
	 * Its checked state mirrors the global Allow3gCall setting, not an account value; updateValues
	 * and onPreferenceClick keep the two in step.
	 */
	private CheckBoxPreference mUseWhenAvailableButton;
	/**
	 * Its entries and values depend on Allow3gCall, and setupMobileDataCallingModes rebuilds them.
	 */
	private CustomListPreference mobileDataCallingModeList;
	
	
	@Override
	protected int getPreferencesXmlResId() {
		return R.xml.account_details;
	}

	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
		Map<IGuiKey, EGuiVisibility> visibilities = null;
		// The returned map is changed in place below. Later puts override what the account or
		// template specified for the same key.
		if(meAccountAction == EAccountAction.eEdit) {
			visibilities = mAccountsUiCtrl.getAccGuiVisibilities(mAccount);
		} else {
			visibilities = EAccountAction.eCreateNew.getAccountTemplate().getVisibilitiesForAdd();
		}

		IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
		
		// XMPP accounts skip the IM/SMS, call disposition and MeetMe adjustments and keep their
		// base visibilities for those keys.
		if(mAccount.getType() != EAccountType.Xmpp){

			//feature support determines visibility of IM-related settings
			if(mSettingsUiCtrl.getBool(ESetting.FeatureImps)) {
				//show widgets as Readonly til the full version is purchased
				if( mUiController.getBillingUICBase().getUICtrlEvents().isPurchased(EBillingItem.IMPSFeature) == false 
						&& LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial){
					// Reached when IM is a feature but is neither purchased nor in a trial
					// license. All five IM and SMS keys become read-only, whatever the ImPresence
					// and Sms settings are.
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Readonly);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Readonly);	
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Readonly);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Readonly);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Readonly);	
				} else {
					// Purchased or trial: each feature is locked on its own setting. For example,
					// with ImPresence on and Sms off, only the SMS category and the AccountSMS box
					// become read-only.
					if(!mSettingsUiCtrl.getBool(ESetting.ImPresence)){
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Readonly);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Readonly);	
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Readonly);
					}

					if(!mSettingsUiCtrl.getBool(ESetting.Sms)){
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Readonly);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Readonly);
					}
				}

			} else {
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);	
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);	
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
			}

			//show/hide MeetMe and CallDisposition settings based on Genband settings 
			EGuiVisibility visMMC = EGuiVisibility.Hidden;
			EGuiVisibility visCallDisp = EGuiVisibility.Hidden;
			// Both start Hidden and become Enabled only if Genband is enabled and the matching
			// Genband setting is on. The puts below therefore always overwrite the template's
			// values for these four keys.
			if(mSettingsUiCtrl.genbandEnabled()){

				if(mSettingsUiCtrl.getBool(ESetting.GenbandEnableMeetMeConference)){
					visMMC = EGuiVisibility.Enabled;
				} else {
					visMMC = EGuiVisibility.Hidden;
				}

				if(mSettingsUiCtrl.getBool(ESetting.GenbandCCCDEnable)){
					visCallDisp = EGuiVisibility.Enabled;
				} else {
					visCallDisp = EGuiVisibility.Hidden;
				}

			}

			// The call disposition option and its client call control category share one
			// visibility, so the category never shows without the option.
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallDisposition_PrefKey)), visCallDisp);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ClientCallControlCateg_PrefKey)), visCallDisp);


			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChairmanPin_PrefKey)), visMMC);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MeetMeConf_PrefKey)), visMMC);
		}
		//feature support and the video setting determine visibility of video settings
		if( !mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || !mSettingsUiCtrl.getBool(ESetting.VideoEnabled)){
			// Only the category key is set to Hidden here.
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.VideoCallsCateg_PrefKey)), EGuiVisibility.Hidden);
		}

		// Runs after every per-key change above, so groups emptied by those changes are hidden
		// too. The read-only pass that follows only touches null or Enabled entries, so it cannot
		// reveal a hidden group.
		VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getAccountRoots(), visibilities);

		//Disable the user from modifying any properties that are not editable for enabled accounts.
		if(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()) {
			disablePrefsForEnabledAccount(visibilities);
		}

		return visibilities;
	}

	/**
	 * Fills the mobile data calling mode list with parallel entry and value arrays. The values are
	 * "0" none, "1" VoIP, "2" circuit switch, "100" single stage dialing and "101" click to call.
	 * Example: allowCellular true, AllowVoipCalls true, both Genband options off gives None, VoIP,
	 * Circuit with values 0, 1, 2, and "1" selected.
	 */
	private void setupMobileDataCallingModes(boolean allowCellular) {    
		
		List<String> lstEntries = new ArrayList<String>();
		List<String> lstEntrieValues = new ArrayList<String>();

		// Always add the none option
		lstEntries.add(LocalString.getStr(R.string.tNone));
		lstEntrieValues.add("0");
		
		if(allowCellular) {
			// VoIP calling mode, if allowed
			if(mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls)) {
				lstEntries.add(LocalString.getStr(R.string.tUseVoip));
				lstEntrieValues.add("1");
			}
			
			// Native cellular calls
			lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
			lstEntrieValues.add("2");
			
			// If Genband Single Stage Dialing is allowed
			if (mSettingsUiCtrl.getBool(ESetting.GenbandEnableSingleStageDialing)) {
				lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
				lstEntrieValues.add("100");
			}
			
			// If Genband Click to Call is allowed
			if (mSettingsUiCtrl.getBool(ESetting.GenbandEnableClickToCall)) {
				lstEntries.add(LocalString.getStr(R.string.tUseClickToCall));
				lstEntrieValues.add("101");
			}
		} else {
			// Without cellular allowed the list holds only None ("0") and circuit switch ("2").
			lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
			lstEntrieValues.add("2");
		}
		
		// Convert to Static String Arrays
		String[] arrEntries = lstEntries.toArray(new String[0]);
		String[] arrEntrieVals = lstEntrieValues.toArray(new String[0]);
		
		// Bind the Values and Entries to List
		mobileDataCallingModeList.setEntries(arrEntries);
		mobileDataCallingModeList.setEntryValues(arrEntrieVals);	
		
		// The selection is reset on every call, so any value the user picked earlier is replaced
		// by this default.
		if(!allowCellular) {
			// If cellular setting isn't checked, default to using Cellular Call
			mobileDataCallingModeList.setValue("2");
		} else if(mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls)) {
			// Default to Use VoIP For Cellular Calls
			mobileDataCallingModeList.setValue("1");
		} else {
			// Turn it off
			mobileDataCallingModeList.setValue("0");
		}
	}

	@Override
	protected void updateValues(){
		super.updateValues();
		
		// Note updatevalues may be called when the toggle is not set to what it needs to be.
		// Need to do full check here.
		boolean allow3GCall = mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
		// True when the checkbox and the stored Allow3gCall setting disagree, an exclusive or.
		// Example: box checked, setting false gives true; the box is then unchecked and the list
		// is rebuilt with None and circuit switch, selecting "2".
		boolean allow3GChanged = (mUseWhenAvailableButton.isChecked() && !allow3GCall) || (!mUseWhenAvailableButton.isChecked() && allow3GCall)? true : false;
		
		mUseWhenAvailableButton.setChecked(allow3GCall);
		// The list is rebuilt only on a mismatch, so a plain refresh does not reset the chosen
		// calling mode.
		if(allow3GChanged) {
			setupMobileDataCallingModes(allow3GCall);
		}
		Log.d(LOG_TAG, "Setting UseWhenAvailable " + (mSettingsUiCtrl.getBool(ESetting.Allow3gCall)?"Checked": "Unchecked"));
	}

	@Override
	protected String getStringValue(Object setting, String prefKey) {
		// The setting object is the EAccSetting the base class associates with the preference. A
		// null one fails loudly with the preference key in the message.
		EAccSetting esetting = (EAccSetting)setting;
		if(esetting == null) {
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
		}

		// Dial-plan settings hold a map per setting; the preference key decides which element of
		// that map is returned.
		return esetting.name().startsWith("DialPlan")? getDialPlanElemValue(esetting, prefKey) : mAccount.getStr(esetting);
	}

	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {		
		EAccSetting esetting = (EAccSetting)setting;
		if(esetting == null) {
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
		}

		return mAccount.getBool(esetting);
	}

	@SuppressWarnings("unchecked") 
	@Override
	protected void setStringValue(Object setting, String prefKey, String value) {
		EAccSetting esetting = (EAccSetting)setting;
		if(esetting == null) {
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
		}

		// Same routing as getStringValue: dial-plan settings update one map element, and every
		// other setting is stored on mAccount directly.
		if(esetting.name().startsWith("DialPlan")) {
			setDialPlanElemValue(esetting, prefKey, value);
		} else {
			mAccount.set(esetting, value);
		}
	}

	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean value) {
		EAccSetting esetting = (EAccSetting)setting;
		if(esetting == null) {
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
		}

		mAccount.set(esetting, (Boolean)value);
	}

	@Override
	protected void init() {
		android.util.Log.d(LOG_TAG, "init()");

		// Lazy one-time setup of the static list; later instances reuse it.
		if(msCustomEditPrefKey_ValidationMethod_pairs == null) {
			_initializePreferValidPairs(); 
		}

		for (Pair<Integer, EPreferenceValidationMethod> pairI : msCustomEditPrefKey_ValidationMethod_pairs)
		{
			// Each listed key must resolve to a CustomEditTextPreference in R.xml.account_details,
			// or the call on it fails.
			CustomEditTextPreference customEditTextPreference = (CustomEditTextPreference)findPreference(LocalString.getStr(pairI.first));
			customEditTextPreference.setPreferenceValidatonMethod(pairI.second);
		}

		//Make the prefs clickable
		setClickablePreferences(new int[]{ 
				R.string.AccVideoEnabled_PrefKey,
				R.string.AccountIMPres_PrefKey, 
				R.string.Allow3gCallsAcc_PrefKey,
				R.string.AccountSMS_PrefKey,
		});

		//We attach to these check boxes to enable/disable the options under them.
		mEnableVideoChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AccVideoEnabled_PrefKey));
		mAlwaysOfferVideoChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AlwaysOfferVideo_PrefKey));
		mAutoSendVideoChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AutoSendVideo_PrefKey));
		mAutoSpeakerOnChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AutoSpeakerOn_PrefKey));
		mImAndPresChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AccountIMPres_PrefKey));
		mSMSPresChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.AccountSMS_PrefKey));
		mPresAgentChk = (CheckBoxPreference) this.findPreference(LocalString.getStr(R.string.PresAgent_PrefKey));
		
		mUseWhenAvailableButton = (CheckBoxPreference) this.findPreference(getText(R.string.Allow3gCallsAcc_PrefKey));
		mobileDataCallingModeList = (CustomListPreference) findPreference(getText(R.string.MobileDataCallingMode_PrefKey));
	}

	@Override
	protected void onConnected(IUIController uiCtrl) {
		android.util.Log.d(LOG_TAG, "onConnected()");
		
		mAccountsUiCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents();
		// Read once per connect; it decides whether mAccount is a new template-based account or
		// the one stored on eEdit.
		meAccountAction = mAccountsUiCtrl.getAccountAction(); 
		mSettingUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();

		uiCtrl.getAccountsUICBase().getObservable().attachObserver(this);

		if(meAccountAction == EAccountAction.eCreateNew)
		{
			AccTemplate accTemplate = EAccountAction.eCreateNew.getAccountTemplate();

			// This account exists only in this fragment until saveChanges passes its values to
			// createAccount.
			mAccount = new Account(accTemplate);

		} else if(meAccountAction == EAccountAction.eEdit)
		{
			// The account to edit travels on the enum constant. saveChanges also sets it there
			// after creating an account.
			mAccount = meAccountAction.getAccount();
		}

		// Must call base's onConnected() after getting some data (like the account object)
		super.onConnected(uiCtrl);

		updateBrandedPreferenceTitles(mAccount);

		if(meAccountAction==EAccountAction.eCreateNew)
		{
		}

		// Asks for a fresh points balance only for an enabled, branded account in edit mode when
		// account points are a feature. onAccountsChanged updates the shown balance.
		if(meAccountAction==EAccountAction.eEdit &&		
				mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints) &&
				mAccount.isEnabled() &&
				mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded) {
			mAccountsUiCtrl.updateAccountPoints(mAccount);
		}

		// Sets the enabled state of the sub-options from the checkbox values and the account's
		// enabled state as they stand after connecting.
		updateVideoPrefs();
		updateImPresPrefs();
	}

	private void updateBrandedPreferenceTitles(Account account) {
		// Each of the three web button preferences may be absent from the screen, so each is used
		// only when found.
		WebButtonPreference webButtonPreference = (WebButtonPreference)findPreference(LocalString.getStr(R.string.SignUpForNewAccount_PrefKey));
		if (null != webButtonPreference) {
			webButtonPreference.setTitle(LocalString.getBrandedString(webButtonPreference.getTitle().toString()));
			webButtonPreference.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterRegisterUrl));
		}

		webButtonPreference = (WebButtonPreference)findPreference(LocalString.getStr(R.string.PhytterSettings_PrefKey));
		if (null != webButtonPreference) {
			webButtonPreference.setTitle(LocalString.getBrandedString(webButtonPreference.getTitle().toString()));
			webButtonPreference.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterSettingsUrl));
			// The settings page button gets the user name and password the account has at connect
			// time.
			webButtonPreference.setUsername(account.getStr(EAccSetting.UserName));
			webButtonPreference.setPassword(account.getStr(EAccSetting.Password));
		}

		webButtonPreference = (WebButtonPreference)findPreference(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey));
		if (null != webButtonPreference) {
			webButtonPreference.setTitle(LocalString.getBrandedString(webButtonPreference.getTitle().toString()));
			webButtonPreference.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterPurchasePointsUrl));
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves on every stop, not only when the screen is left. After the first stop a new
		// account is in edit mode, so later stops change it rather than create a second one.
		saveChanges();
	}

	@Override
	public void onDestroy()
	{
		// Undoes the observer attach made in onConnected.
		mUiController.getAccountsUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	private void disablePrefsForEnabledAccount(Map<IGuiKey, EGuiVisibility> visibilities){
		IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();

		// Keys that stay editable while the account is enabled: mobile calling, dial-plan rules,
		// account-specific and advanced screens, and the web account pages.
		HashSet<IGuiKey> editableEvenIfAccIsEnabled = new HashSet<IGuiKey>();    	    	
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Allow3gCallsAcc_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDN_PrefKey));  
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDataCallingMode_PrefKey));  

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.ChairmanPin_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule8_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum4_PrefKey));	
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum8_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix8_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix8_PrefKey));

		//Phytter account pages
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PhytterSettings_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PurchasePhytterPoints_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));

		// Only keys typed as account-related are considered; other keys keep their visibility.
		IGuiKey[] guiKeys = guiKeyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey);

		for (IGuiKey guiKey : guiKeys) {
			EGuiVisibility oldVis = visibilities.get(guiKey);

			// Example: a key with no entry (null) or Enabled becomes Readonly unless it is in the
			// set. Hidden and Readonly entries are left as they are, and an Enabled key from the
			// set stays Enabled.
			if ((oldVis == null || oldVis == EGuiVisibility.Enabled) && !editableEvenIfAccIsEnabled.contains(guiKey)) {
				visibilities.put(guiKey, EGuiVisibility.Readonly);
			}
		}
	}

	private void saveChanges()
	{
		switch(meAccountAction)
		{
		case eEdit:
		{
			// Sends the edited account with its current enabled flag.
			mAccountsUiCtrl.changeAccount(mAccount, mAccount.isEnabled());
		}
		break;
		case eCreateNew:
		{
			AccTemplate template = meAccountAction.getAccountTemplate();
			// The entered values go into a new AccTemplate built from the create template, and
			// that new template is what createAccount receives.
			AccTemplate newAccTemplate = new AccTemplate(template);
			// the entered values are pending edits of mAccount; only committed values are copied
			mAccount.applyChanges();
			mAccount.copyValuesToTemplate(newAccTemplate);

			// The result details are cast to a String and used as the lookup key for the created
			// account.
			EAccountResult result = mAccountsUiCtrl.createAccount(newAccTemplate);
			Account createdAccount = mAccountsUiCtrl.getAccount((String)result.getResultDetails());
			// If creation fails or the lookup finds nothing, the action stays eCreateNew and the
			// next stop tries to create again.
			if(createdAccount != null) {
				// The enum constant, the controller's action and both local fields are all
				// switched, so the next save, and any reopening of the screen, edits this account.
				EAccountAction.eEdit.setAccount(createdAccount);
				mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit); 
				meAccountAction = EAccountAction.eEdit;
				mAccount = createdAccount;
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Asks whether to dismiss changes, adding the query text to the message. Its buttons go to
	 * this fragment's onClick, where Yes removes the details screen and No does nothing.
	 */
	private void showAlertDialog(String baseMessage)
	{
		final String message = baseMessage;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message + "\n\n" + LocalString.getStr(R.string.tDismissChangesQuery))
		.setCancelable(false)
		.setPositiveButton(LocalString.getStr(R.string.tYes), this)
		.setNegativeButton(LocalString.getStr(R.string.tNo), this);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Informational dialog with a single OK button that dismisses it and clears mAlertDialog.
	 */
	private void showAlertDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				mAlertDialog = null;
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			// Leaving the screen still goes through onStop, which runs saveChanges.
			((MainActivity) getActivity()).getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			break;
		// No keeps the user on the screen with the current values.
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	private void _initializePreferValidPairs() {
		msCustomEditPrefKey_ValidationMethod_pairs = new ArrayList<Pair<Integer, EPreferenceValidationMethod>>();

		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Nickname_PrefKey, EPreferenceValidationMethod.eNickname));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.DisplayName_PrefKey, EPreferenceValidationMethod.eDisplayName));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UserName_PrefKey, EPreferenceValidationMethod.eUserName));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Domain_PrefKey, EPreferenceValidationMethod.eDomain));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.OutProxy_PrefKey, EPreferenceValidationMethod.eOutboundProxy));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.AuthName_PrefKey, EPreferenceValidationMethod.eAuthName));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.VMNumber_PrefKey, EPreferenceValidationMethod.eVoiceMail));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.RegInterval_PrefKey, EPreferenceValidationMethod.eStrRegInterval));
		// All three keepalive intervals (3G, Wi-Fi, XMPP) share one validation method.
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepalive3G_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepaliveWifi_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppPriority_PrefKey, EPreferenceValidationMethod.eXmppPriority));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppKeepalive_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
	}

	private String getDialPlanElemValue(EAccSetting setting, String prefKey){
		Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
		// The element defaults to Match. A key containing "Remove" selects Remove, checked before
		// "Add", so a key containing both selects Remove.
		EDialPlanElem elem = EDialPlanElem.Match;
		if(prefKey.contains("Remove")) {
			elem = EDialPlanElem.Remove;
		} else if(prefKey.contains("Add")) {
			elem = EDialPlanElem.Add;
		}
		// Returns null when the map has no value for that element.
		return dialPlan.get(elem);
	}

	private void setDialPlanElemValue(EAccSetting setting, String prefKey, String value){
		Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
		EDialPlanElem elem = EDialPlanElem.Match;
		if(prefKey.contains("Remove")) {
			elem = EDialPlanElem.Remove;
		} else if(prefKey.contains("Add")) {
			elem = EDialPlanElem.Add;
		}
		dialPlan.put(elem, value);
		// The updated map is stored again through set, so the change goes through the account's
		// own setter whether or not getMap returned the live map.
		mAccount.set(setting, dialPlan);
	}

	private void updateVideoPrefs(){
		//Video sub-options are editable only if video is enabled and the account may be edited
		mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked() &&
				(meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));

		mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked() &&
				(meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));

		mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked() &&
				(meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));

	}

	private void updateImPresPrefs(){
		// The presence agent option follows the same rule as the video sub-options: its parent box
		// must be checked, and the account must be new or disabled.
		mPresAgentChk.setEnabled(mImAndPresChk.isChecked() && 
				(meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}


	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
		// Looks the account up by the nickname of mAccount and compares ids, so a different
		// account that shares the nickname is ignored.
		Account account = mAccountsUiCtrl.getAccount(mAccount.getStr(EAccSetting.Nickname));
		if(account != null && account.getId() == mAccount.getId()){
			ReadOnlyTextPreference readOnlyTextPreference = ((ReadOnlyTextPreference)findPreference(LocalString.getStr(R.string.PhytterPoints_PrefKey)));
			if (null != readOnlyTextPreference) {
				String points = account.getStr(EAccSetting.Points);
				// Copies the new balance into mAccount so a later save keeps it.
				mAccount.set(EAccSetting.Points, points);
				// An empty balance shows the not-available text; for example "12" is shown through
				// the tBalanceFormat string with 12 filled in.
				readOnlyTextPreference.setText("".equals(points)? LocalString.getStr(R.string.tBalanceNotAvailable) :  LocalString.getStr(R.string.tBalanceFormat, points));
			}
		}
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Lets the base class handle the click first, then reacts to the four keys made clickable
		// in init.
		super.onPreferenceClick(preference);
		final String prefKey = preference.getKey();
		Log.d(LOG_TAG,"OnPreferenceClick() preference = " + prefKey);

		if(prefKey.equals(LocalString.getStr(R.string.AccVideoEnabled_PrefKey))){
			updateVideoPrefs();
		}
		else if(prefKey.equals(LocalString.getStr(R.string.AccountIMPres_PrefKey))){
			// Updates the presence agent's enabled state, and shows the notice only when IM and
			// presence has just been turned on.
			updateImPresPrefs();
			if(mImAndPresChk.isChecked()){
				showAlertDialog(LocalString.getStr(R.string.tEnabligIMAndPresenceTitle),
						LocalString.getStr(R.string.tEnabligIMAndPresenceMessage));
			}
		}
		else if(prefKey.equals(LocalString.getStr(R.string.AccountSMS_PrefKey))){
			if(mSMSPresChk.isChecked()){
				showAlertDialog(LocalString.getStr(R.string.tEnabligSMSTitle),
						LocalString.getStr(R.string.tEnabligSMSMessage));
			}
		} else if (prefKey.equals(LocalString.getStr(R.string.Allow3gCallsAcc_PrefKey))) {
			// Checking the box rebuilds the list with cellular options and stores Allow3gCall
			// globally, which resets the mode to "1" or "0". Unchecking leaves only None and
			// circuit switch, with "2" selected.
			if(mUseWhenAvailableButton.isChecked()) {
				setupMobileDataCallingModes(true);
				mSettingUiCtrl.set(ESetting.Allow3gCall, true);
			} else {
				setupMobileDataCallingModes(false);
				mSettingUiCtrl.set(ESetting.Allow3gCall, false);
			}
		}
		
		// Returning false marks the click as not consumed here.
		return false;
	}

}
