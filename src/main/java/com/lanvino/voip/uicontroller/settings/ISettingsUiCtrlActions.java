/*
 * Declares what the settings UI needs from one object: typed reads and writes of ESetting values
 * inherited from ISettings, observer registration, feature checks, BroadWorks service loads and
 * stores that report failure as BroadWorksException, and GUI key visibilities. SettingsUiCtrl
 * implements it by forwarding to the settings controller, the BroadWorks service controller and
 * ClientConfig. Several writes can be grouped through the transaction returned by
 * startUpdateTransaction.
 */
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
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.List;
import java.util.Map;

/**
 * The settings as the UI uses them: the values, the GUI keys and their visibilities, and the
 * feature checks.
 */
public interface ISettingsUiCtrlActions extends ISettings<ESetting>
{
	void attachObserver(ISettingsUiObserver observer);

	/**
	 * SettingsUiCtrl passes the group array to the settings controller unchanged, along with the
	 * observer.
	 */
	void attachObserver(ISettingsUiObserver observer, ESettingGroup[] observedSettingsGroups);

	void detachObserver(ISettingsUiObserver observer);

	/**
	 * SettingsUiCtrl answers both this method and isBroadworksEnabled with the same settings
	 * controller check, so the two names give the same result.
	 */
	boolean broadWorksEnabled();

	boolean isBroadworksEnabled();

	boolean callRecordingEnabled();

	boolean checkAppFeature(ESetting feature);

	boolean genbandEnabled();

	boolean isCallbackEnabled();

	boolean ldapEnabled();

	/**
	 * SettingsUiCtrl answers this through the settings controller's isPrefixCallingEnabled.
	 */
	boolean prefixCallingEnabled();

	boolean isPullCallEnabled();

	List<AccTemplate> getAccountTemplates();

	/**
	 * Throws BroadWorksException instead of returning a result when the account cannot be given.
	 */
	Account getBroadWorksAccount() throws BroadWorksException;

	// BroadWorks services of the BroadWorks account, read from and written to the Xsi server.
	BroadWorksAnywhere loadBWBroadWorksAnywhere() throws BroadWorksException;

	void setBWBroadWorksAnywhere(BroadWorksAnywhere value) throws BroadWorksException;

	CallForwardingAlways loadBWCallForwardingAlways() throws BroadWorksException;

	void setBWCallForwardingAlways(CallForwardingAlways value) throws BroadWorksException;

	CallForwardingBusy loadBWCallForwardingBusy() throws BroadWorksException;

	void setBWCallForwardingBusy(CallForwardingBusy value) throws BroadWorksException;

	CallForwardingNoAnswer loadBWCallForwardingNoAnswer() throws BroadWorksException;

	void setBWCallForwardingNoAnswer(CallForwardingNoAnswer value) throws BroadWorksException;

	DoNotDisturb loadBWDoNotDisturb() throws BroadWorksException;

	void setBWDoNotDisturb(DoNotDisturb value) throws BroadWorksException;

	RemoteOffice loadBWRemoteOffice() throws BroadWorksException;

	void setBWRemoteOffice(RemoteOffice value) throws BroadWorksException;

	SimultaneousRingPersonal loadBWSimultaneousRing() throws BroadWorksException;

	void setBWSimultaneousRing(SimultaneousRingPersonal value) throws BroadWorksException;

	/**
	 * Adds one location to the BroadWorks Anywhere service; deleteBWBroadWorksAnywhereLocation
	 * identifies a location by its phone number.
	 */
	void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException;

	void deleteBWBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException;

	/**
	 * Also goes through the BroadWorks service controller and reports failure as
	 * BroadWorksException.
	 */
	void callEnterpriseNumber(String number) throws BroadWorksException;

	/**
	 * Gives default values, separate from the current values that the inherited getters return.
	 */
	ISettingsReader<ESetting> getDefaultValues();

	/**
	 * In SettingsUiCtrl this is the map held by ClientConfig, so all callers share one instance.
	 */
	IGuiKeyMap getGuiKeyMap();

	/** The stored visibility of every GUI key that has one; the map is the caller's to change. */
	Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

	/**
	 * SettingsUiCtrl answers this from the settings controller, while getGuiVisibilities reads
	 * ClientConfig.
	 */
	EGuiVisibility getGuiVisibility(IGuiKey guiKey);

	/** Stores the visibilities of the given GUI keys; the other keys keep theirs. */
	void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities);

	/**
	 * The transaction object comes from the settings controller, which owns it.
	 */
	SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
}
