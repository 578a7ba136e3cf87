package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

/**
 * The settings as the UI uses them: the values, the GUI keys and their visibilities, and the
 * feature checks.
 */
public interface ISettingsUiCtrlActions extends ISettings<ESetting>
{
	void attachObserver(ISettingsUiObserver observer);

	void attachObserver(ISettingsUiObserver observer, ESettingGroup[] observedSettingsGroups);

	void detachObserver(ISettingsUiObserver observer);

	boolean broadWorksEnabled();

	boolean isBroadworksEnabled();

	boolean callRecordingEnabled();

	boolean checkAppFeature(ESetting feature);

	boolean genbandEnabled();

	boolean isCallbackEnabled();

	boolean ldapEnabled();

	boolean prefixCallingEnabled();

	boolean isPullCallEnabled();

	List<AccTemplate> getAccountTemplates();

	Account getBroadWorksAccount() throws BroadWorksException;

	ISettingsReader<ESetting> getDefaultValues();

	IGuiKeyMap getGuiKeyMap();

	/** The stored visibility of every GUI key that has one; the map is the caller's to change. */
	Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

	EGuiVisibility getGuiVisibility(IGuiKey guiKey);

	SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
}
