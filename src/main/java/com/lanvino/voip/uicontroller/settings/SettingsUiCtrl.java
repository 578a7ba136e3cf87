/*
 * Serves the settings UI as a thin facade. Every setting read and write, observer registration and
 * feature check goes unchanged to the settings controller taken from the core controller, and
 * BroadWorks service calls go to the core controller's BroadWorks service controller. The GUI key
 * map and the visibility map come from ClientConfig. Its one piece of logic is setGuiVisibilities,
 * which merges new visibilities into the stored name-keyed map before writing it back. The object
 * is its own action interface.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.uicontroller.IUIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * The settings UI controller: passes reads, writes and observers on to the settings controller,
 * and adds the GUI key map of ClientConfig.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiObserver, ISettingsUiCtrlActions, Void> implements ISettingsUiCtrlActions
{
	private final IUIController mUiCtrl;
	/**
	 * Action interface of the settings controller, fetched once at construction; all setting
	 * reads, writes and observer registrations go through it.
	 */
	private final ISettingsCtrlActions mSettings;
	/**
	 * Core controller, asked again for the BroadWorks service controller on each call through
	 * bw().
	 */
	private final IController mController;

	public SettingsUiCtrl(IUIController parent, IRealCtrlBase<IControllerObserver, IController> controller)
	{
		mUiCtrl = parent;
		// The settings controller is resolved once here, unlike the BroadWorks controller, which
		// bw() resolves on each call.
		mSettings = controller.getEvents().getSettingsCtrl().getEvents();
		mController = controller.getEvents();
	}

	@Override
	public ISettingsUiCtrlActions getUICtrlEvents()
	{
		// This controller is its own actions object, so callers receive this instance.
		return this;
	}

	/**
	 * Has nothing to release, because observers are registered with the settings controller rather
	 * than kept here.
	 */
	@Override
	public void onUiCtrlShutDown()
	{
	}

	@Override
	public void attachObserver(ISettingsUiObserver observer)
	{
		// The observer goes straight to the settings controller, which notifies it; detachObserver
		// must be given the same instance.
		mSettings.attachObserver(observer);
	}

	@Override
	public void attachObserver(ISettingsUiObserver observer, ESettingGroup[] observedSettingsGroups)
	{
		mSettings.attachObserver(observer, observedSettingsGroups);
	}

	@Override
	public void detachObserver(ISettingsUiObserver observer)
	{
		mSettings.detachObserver(observer);
	}

	@Override
	public boolean broadWorksEnabled()
	{
		// Calls the same check as isBroadworksEnabled, so both names give one answer.
		return mSettings.isBroadworksEnabled();
	}

	@Override
	public boolean isBroadworksEnabled()
	{
		return mSettings.isBroadworksEnabled();
	}

	@Override
	public boolean callRecordingEnabled()
	{
		return mSettings.callRecordingEnabled();
	}

	@Override
	public boolean checkAppFeature(ESetting feature)
	{
		return mSettings.checkAppFeature(feature);
	}

	@Override
	public boolean genbandEnabled()
	{
		return mSettings.genbandEnabled();
	}

	@Override
	public boolean isCallbackEnabled()
	{
		return mSettings.isCallbackEnabled();
	}

	@Override
	public boolean ldapEnabled()
	{
		return mSettings.ldapEnabled();
	}

	@Override
	public boolean prefixCallingEnabled()
	{
		// Maps this interface name onto the settings controller's isPrefixCallingEnabled.
		return mSettings.isPrefixCallingEnabled();
	}

	@Override
	public boolean isPullCallEnabled()
	{
		return mSettings.isPullCallEnabled();
	}

	@Override
	public List<AccTemplate> getAccountTemplates()
	{
		return mSettings.getAccountTemplates();
	}

	@Override
	public Account getBroadWorksAccount() throws BroadWorksException
	{
		return mSettings.getBroadWorksAccount();
	}

	@Override
	public BroadWorksAnywhere loadBWBroadWorksAnywhere() throws BroadWorksException
	{
		// Each load names the service class for the BroadWorks service controller to fetch, and a
		// failure reaches the caller as BroadWorksException.
		return bw().load(BroadWorksAnywhere.class);
	}

	@Override
	public void setBWBroadWorksAnywhere(BroadWorksAnywhere value) throws BroadWorksException
	{
		// Writes the whole service object back; a load and a later store each reach whichever
		// BroadWorks controller bw() returns at that moment.
		bw().store(value);
	}

	@Override
	public CallForwardingAlways loadBWCallForwardingAlways() throws BroadWorksException
	{
		return bw().load(CallForwardingAlways.class);
	}

	@Override
	public void setBWCallForwardingAlways(CallForwardingAlways value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public CallForwardingBusy loadBWCallForwardingBusy() throws BroadWorksException
	{
		return bw().load(CallForwardingBusy.class);
	}

	@Override
	public void setBWCallForwardingBusy(CallForwardingBusy value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public CallForwardingNoAnswer loadBWCallForwardingNoAnswer() throws BroadWorksException
	{
		return bw().load(CallForwardingNoAnswer.class);
	}

	@Override
	public void setBWCallForwardingNoAnswer(CallForwardingNoAnswer value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public DoNotDisturb loadBWDoNotDisturb() throws BroadWorksException
	{
		return bw().load(DoNotDisturb.class);
	}

	@Override
	public void setBWDoNotDisturb(DoNotDisturb value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public RemoteOffice loadBWRemoteOffice() throws BroadWorksException
	{
		return bw().load(RemoteOffice.class);
	}

	@Override
	public void setBWRemoteOffice(RemoteOffice value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public SimultaneousRingPersonal loadBWSimultaneousRing() throws BroadWorksException
	{
		return bw().load(SimultaneousRingPersonal.class);
	}

	@Override
	public void setBWSimultaneousRing(SimultaneousRingPersonal value) throws BroadWorksException
	{
		bw().store(value);
	}

	@Override
	public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException
	{
		bw().createBroadWorksAnywhereLocation(location);
	}

	@Override
	public void deleteBWBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException
	{
		bw().deleteBroadWorksAnywhereLocation(phoneNumber);
	}

	@Override
	public void callEnterpriseNumber(String number) throws BroadWorksException
	{
		bw().callEnterpriseNumber(number);
	}

	/**
	 * Resolved from the core controller on every call instead of being cached in a field.
	 */
	private IBWServiceMgtCtrlActions bw()
	{
		return mController.getBWServiceMgtCtrl().getEvents();
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues()
	{
		return mSettings.getDefaultValues();
	}

	@Override
	public IGuiKeyMap getGuiKeyMap()
	{
		// Comes from the ClientConfig singleton, so the result does not depend on this
		// controller's fields.
		return ClientConfig.get().getGuiKeyMap();
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities()
	{
		// Reads ClientConfig, while getGuiVisibility asks the settings controller and
		// setGuiVisibilities writes to ESetting.GuiVisibilities.
		return ClientConfig.get().getGuiVisibilities();
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey)
	{
		return mSettings.getGuiVisibility(guiKey);
	}

	@Override
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities)
	{
		// The stored map is keyed by GuiKey name, so a visibility is tied to the name rather than
		// to one IGuiKey object.
		Map<String, EGuiVisibility> stored = mSettings.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		// Merges instead of replacing: stored {A: v1} plus given {B: v2} becomes {A: v1, B: v2},
		// and a given A overrides v1. Null keys are skipped, and when two keys share a name,
		// whichever the iteration reaches last wins.
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet())
		{
			if (entry.getKey() != null)
				stored.put(entry.getKey().getName(), entry.getValue());
		}
		// Writes the merged map back as one value through the Map overload of set.
		mSettings.set(ESetting.GuiVisibilities, stored);
	}

	@Override
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction()
	{
		// The settings controller creates and owns the transaction; this class only passes it on.
		return mSettings.startUpdateTransaction();
	}

	@Override
	public boolean getBool(ESetting setting)
	{
		// The typed getters below forward unchanged; the settings controller converts the stored
		// value as the Type arguments describe.
		return mSettings.getBool(setting);
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType)
	{
		// T is inferred at the call site, and enumType tells the settings controller which enum to
		// return.
		return mSettings.getEnum(setting, enumType);
	}

	@Override
	public float getFloat(ESetting setting)
	{
		return mSettings.getFloat(setting);
	}

	@Override
	public int getInt(ESetting setting)
	{
		return mSettings.getInt(setting);
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type elementType)
	{
		return mSettings.getList(setting, elementType);
	}

	@Override
	public long getLong(ESetting setting)
	{
		return mSettings.getLong(setting);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType)
	{
		return mSettings.getMap(setting, keyType, valueType);
	}

	@Override
	public SettingValue getSettingValue(ESetting setting)
	{
		return mSettings.getSettingValue(setting);
	}

	@Override
	public String getStr(ESetting setting)
	{
		return mSettings.getStr(setting);
	}

	@Override
	public void set(ESetting setting, int value)
	{
		// Each set overload forwards to the settings controller overload of the same shape, chosen
		// at compile time by the argument's static type; a Boolean argument calls set(ESetting,
		// Boolean).
		mSettings.set(setting, value);
	}

	@Override
	public void set(ESetting setting, long value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public void set(ESetting setting, Variant value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public void set(ESetting setting, SettingValue value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public void set(ESetting setting, Boolean value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting setting, T value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public void set(ESetting setting, String value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public <T> void set(ESetting setting, List<T> value)
	{
		mSettings.set(setting, value);
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value)
	{
		// setGuiVisibilities calls this overload with the merged visibility map.
		mSettings.set(setting, value);
	}
}
