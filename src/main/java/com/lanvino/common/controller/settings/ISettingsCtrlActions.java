/*
 * Joins the generic reads and writes of ISettings over ESetting with registration of
 * ISettingsCtrlObserver instances. It adds lookups that take a username, account templates and GUI
 * visibilities from branding, BroadWorks and ITSP operations, and an update transaction whose type
 * is nested in SettingsCtrl.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

/**
 * What the settings controller offers: typed reads and writes of the settings, observers per
 * setting group, account templates and GUI visibilities from branding, and the feature checks
 * derived from settings.
 */
public interface ISettingsCtrlActions extends ISettings<ESetting>, IObservable<ISettingsCtrlObserver>
{
	boolean areSimplifiedServiceMessagesEnabled();

	/**
	 * The array lists the setting groups whose changes this observer subscribes to.
	 */
	void attachObserver(ISettingsObserver observer, ESettingGroup[] observedSettingsGroup);

	boolean callRecordingEnabled();

	boolean checkAppFeature(ESetting feature);

	boolean genbandEnabled();

	AccTemplate getAccountTemplate(Account account);

	List<AccTemplate> getAccountTemplates();

	List<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateDataSource);

	/**
	 * Takes any number of template data sources, where the overload above takes exactly one
	 * together with an account type.
	 */
	List<AccTemplate> getAccountTemplates(EAccTemplateType... templateDataSources);

	/**
	 * Takes a username as well as the setting, unlike the inherited getBool(ESetting); getStr
	 * below takes the same pair of arguments.
	 */
	boolean getBool(String aUsername, ESetting setting);

	Branding getBranding();

	/**
	 * Can fail with the checked BroadWorksException, which every caller must catch or declare.
	 */
	Account getBroadWorksAccount() throws BroadWorksException;

	ISettingsReader<ESetting> getDefaultValues();

	AccTemplate getGenericTemplate(EAccountType accountType);

	/**
	 * The three getGuiVisibility overloads look up the same kind of result through an int element,
	 * an IGuiKey or a key's name.
	 */
	EGuiVisibility getGuiVisibility(int guiElem);

	EGuiVisibility getGuiVisibility(IGuiKey guiKey);

	EGuiVisibility getGuiVisibility(String guiKeyName);

	AccTemplate getProvisionedTemplate(EAccountType accountType);

	ESetting[] getSettings();

	ESetting[] getSettingsByGroup(ESettingGroup settingGroup);

	SettingsUpgradeManager getSettingsUpgradeManager();

	String getStr(String aUsername, ESetting setting);

	void initializeGuiKeys(IGuiKeyMap guiKeyMap);

	boolean isBroadworksEnabled();

	boolean isCallParkEnabled();

	boolean isCallbackEnabled();

	boolean isItspRefreshed();

	boolean isPrefixCallingEnabled();

	boolean isPullCallEnabled();

	boolean ldapEnabled();

	void refreshItsp();

	boolean remoteDebugEnabled();

	void resetToDefaults(List<ESetting> settings);

	void scheduleItspRefresh();

	void setUser(String aUsername);

	/**
	 * The returned type is nested in SettingsCtrl, so callers of this interface also depend on
	 * that class.
	 */
	SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
}
