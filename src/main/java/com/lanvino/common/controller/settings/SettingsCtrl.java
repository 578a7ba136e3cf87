/*
 * Keeps the current value of every ESetting in memory, fills it at start-up from persisted
 * storage, branding defaults or hardcoded defaults, and writes changes back while notifying
 * observers. Loading has two phases: the constructor reads and upgrades all values, and
 * initializeGuiKeys later adds GUI visibilities, account upgrades and dependant-setting values,
 * which needs the AppFeaturesManager created in onStartCtrl. Changes arrive either through the
 * outer set overloads, which persist and notify one setting at a time, or through a
 * SettingsUpdateTransaction that buffers values and commits them together. Every committed change
 * passes through fireOnSettingsChanged, which fixes traversal strategy settings, triggers a SIP
 * stack reInit now or after the last call, and notifies on the main thread.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.controller.settings.types.SettingBoolean;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the settings controller and as its own action interface (getEvents returns this). It
 * listens to phone events only while a SIP stack reInit is waiting for calls to end, and it relays
 * account template and ITSP callbacks to its own observers through separate observable adapters.
 */
public class SettingsCtrl extends RCtrlBase <ISettingsCtrlObserver, ISettingsCtrlActions> implements 
IPhoneCtrlObserver, ISettingsCtrlActions, IAccountTemplatesObserver, IItspObserver
{
	private static final String TAG = SettingsCtrl.class.getSimpleName();

	/**
	 * Null until onStartCtrl runs, which is why fireOnSettingsChanged skips the reInit step during
	 * the constructor's initial load.
	 */
	private IController mController;
	private Context mContext;

	/**
	 * Holds one SettingValue per ESetting once loading has finished; the getters read it without a
	 * null check, so they rely on every setting having an entry. The private set assigns into
	 * these objects in place, so stored values must not be shared with branding.
	 */
	private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	/**
	 * Built once by initialize, mapping each group to its settings in the order ESetting.values()
	 * returns them.
	 */
	private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(ESettingGroup.class);
	/**
	 * Filled by initializeSettingsRequiringRestart before initialize runs, because the initial
	 * load can already call fireOnSettingsChanged, which reads this set.
	 */
	private EnumSet<ESetting> mSettingsThatRequireSipStackReInit;

	/** Flag indicates that reInit() should be called at the end of current call. */
	private boolean mSipStackReInitScheduled = false;

	private BrandingManager mBrandingManager;
	/**
	 * Replaced by a new instance on every load and reload, built from the branding current at that
	 * moment.
	 */
	private SettingsUpgradeManager mSettingsUpgradeManager;
	/**
	 * Null until onStartCtrl; the private set, loadSettingsPart2 and validating commits call it,
	 * so they need onStartCtrl to have run first.
	 */
	private AppFeaturesManager mAppFeaturesManager;
	private BWServiceMgtController broadWorksServiceManagement = null;
	/**
	 * Created in initializeGuiKeys; isItspRefreshed, refreshItsp and scheduleItspRefresh use it
	 * without a null check.
	 */
	private ItspManager mItspManager;

	/**
	 * Settings that are kept in the global persister (user "") as well as the user one: a change
	 * under a logged-in user is mirrored to global storage, and every login copies them from
	 * global storage into the user's storage.
	 */
	private Set<ESetting> mGlobalyPersistedSettings = EnumSet.of(
			ESetting.AutoStartOnBoot,
			ESetting.ProvisioningAutoLogin);

	/** This class is responsible for notifying ISettingsCtrlObservers about settings changes. */
	private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter =
			new SettingsObservableDelegate<ISettingsObserver>();

	/**
	 * Receives the account template events that this controller gets through its own
	 * IAccountTemplatesObserver methods.
	 */
	private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter =
			new SyncObservableDelegate<IAccountTemplatesObserver>();

	/**
	 * Receives the ITSP results that this controller gets through onItspResult.
	 */
	private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter =
			new SyncObservableDelegate<IItspObserver>();

	/**
	 * Order matters here: the branding manager must exist before the upgrade manager reads its
	 * branding, and the reInit set must be filled before initialize, because committing the loaded
	 * values can fire a change event that reads it.
	 */
	public SettingsCtrl(Context aContext) {
		super();

		mContext = aContext;

		mBrandingManager = new BrandingManager(this);

		// This instance is replaced at once, since loadSettings builds its own upgrade manager
		// again.
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());

		initializeSettingsRequiringRestart();
		initialize();
	}

	/**
	 * Reports true if either priority map or any per-codec enable setting is in the set;
	 * fireOnSettingsChanged uses it only to decide whether to log the codec state.
	 */
	private boolean codecSettingsChanged(Set<ESetting> changedSettings)
	{
		if ((changedSettings.contains(ESetting.CodecPrioritiesCell)) ||
				(changedSettings.contains(ESetting.CodecPrioritiesWifi)))
		{
			return true;
		}
		for (ESetting eSetting : changedSettings)
		{
			if (ECodecType.isCodecSetting(eSetting))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps NetworkTravStrategy and the individual strategy element settings in agreement. When
	 * called from fireOnSettingsChanged the transaction has no pending updates, so
	 * settings.getEnum and the outer getEnum both return the committed value. Nothing is fixed
	 * when the chosen strategy is already among the strategies detected from the element values.
	 */
	private void ensureTravStratSettingsAreConsistent(Set<ESetting> changedSettings, ISettings<ESetting> settings)
	{			
		ETravStrategy savedTravStratSetting = settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);

		Set<ETravStrategy> detectedStrategies = ETravStrategy.determineStrategy(settings);
		if ( !detectedStrategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class)) )
		{
			// ESetting.NetworkTravStrategy is not the same as any autodetected strategy - need some fixups
			if (changedSettings.contains(ESetting.NetworkTravStrategy) && (savedTravStratSetting!=null))
			{
				// The strategy itself was chosen, so its element values are written into the
				// transaction to match it.
				savedTravStratSetting.applyStrategy(settings);
			}
			// NetworkTravStrategy is not changed directly - some strategy elem is changed instead
			else if (isGroupSettingChanged(ETravStrategyElem.getAllSettings(), changedSettings))				
			{				
				// An element changed instead: the strategy becomes the first one the detected set
				// yields, unless none match or the saved strategy is Custom, in which case it
				// stays or becomes Custom. Example: toggling one element into a combination that
				// no predefined strategy uses leaves the set empty and gives Custom.
				if ((detectedStrategies.size() > 0) && (savedTravStratSetting != ETravStrategy.Custom))				
					settings.set(ESetting.NetworkTravStrategy, detectedStrategies.iterator().next());
				else
					settings.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);					
			}
		}
		
		// Save the elements of a custom traversal strategy as the user strategy
		if (ETravStrategy.Custom == settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class))
		{
			// Stores the current on/off state of every strategy element as TravStrategyUser, so a
			// custom combination is kept under its own setting.
			Map<ETravStrategyElem, Boolean> valuesMap = ETravStrategyElem.getValuesMap(settings);
			settings.set(ESetting.TravStrategyUser, valuesMap);
		}
	}

	/**
	 * Each of the three template fire methods wraps one observer callback in an
	 * INotificationAction and hands it to the template adapter, which calls it for each attached
	 * template observer.
	 */
	private void fireOnAccTemplateAdded(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateAdded(template);
			}
		});
	}

	private void fireOnAccTemplateChanged(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateChanged(template);
			}
		});
	}

	private void fireOnAccTemplateRemoved(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateRemoved(template);
			}
		});
	}

	/**
	 * Relays an ITSP result to every observer attached to the ITSP adapter.
	 */
	private void fireOnItspResult(final EItspResult itspResult)
	{
		notifyItspObserver(new INotificationAction<IItspObserver>() {
			public void execute(IItspObserver observer)
			{
				observer.onItspResult(itspResult);
			}
		});
	}

	/**
	 * Central handler for every committed change. It adds to changedSettings in place, so callers
	 * pass a mutable set; the set is also captured by the observer callbacks, which may run later
	 * on the main thread.
	 */
	private void fireOnSettingsChanged(final Set<ESetting> changedSettings) {
		// Intercept direct changes of traversal strategy and correct them if needed
		if (isGroupSettingChanged(ESettingGroup.TravStrategySettings, changedSettings))
		{
			// A fresh transaction reads the values just committed; fixups are committed without a
			// second event and merged into this set so observers get one notification. Validation
			// is skipped while mAppFeaturesManager does not exist yet, as during the constructor's
			// load.
			SettingsUpdateTransaction settings = new SettingsUpdateTransaction();
			ensureTravStratSettingsAreConsistent(changedSettings, settings);
			Set<ESetting> additionalChanges = settings.commitUpdatesWithoutFiringEvent(mAppFeaturesManager != null);
			// Add indirectly changed to set of all changed
			for (ESetting setting : additionalChanges)
				changedSettings.add(setting);
		}
		
		// One changed setting from the reInit set is enough to require a reInit, so the loop stops
		// at the first match.
		boolean reInitRequired = false;				
        for (ESetting setting : changedSettings)
		{
			if (mSettingsThatRequireSipStackReInit.contains(setting))
			{
				reInitRequired = true;
				break;
			}
		}

		if (reInitRequired && mController != null)
		{
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
			if (phoneCtrl != null)
			{
				// With a call in progress the reInit is deferred: the flag is set and this
				// controller subscribes to phone events so onPhoneStateChanged can run it when the
				// call count drops to zero.
				if (phoneCtrl.getEvents().getCallCount() > 0)
				{
					Log.d(TAG, "Settings that require reinit changed. Scheduling reinit after call.");
					mSipStackReInitScheduled = true;
					phoneCtrl.getObservable().attachObserver(this);
				}
				else
				{
					Log.d(TAG, "Settings that require reinit changed. Calling reinit.");
					IAccountsCtrlActions aCtrl = mController.getAccountsCtrl().getEvents();
					aCtrl.reInit();
				}
			}
		}

		// Observers are always notified on the main thread; a change made on another thread is
		// logged with the caller's stack and the notification is posted to the main thread
		// instead.
		if (Threading.isOnMainThread()) {
			notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
				public void execute(ISettingsObserver observer) {
					observer.onSettingsChanged(changedSettings);
				}
			} ,changedSettings);
		} else {

			// Collects the current thread's stack trace, one frame per line, so the log shows
			// which caller changed settings off the main thread.
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement el : new Throwable().getStackTrace()) {
				sb.append(el.toString()).append("\n");
			}
			Log.w(TAG, "Settings changed out of main thread context: \n" + sb.toString());
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
						public void execute(ISettingsObserver observer) {
							observer.onSettingsChanged(changedSettings);
						}
					}, changedSettings);
				}
			});
		}

		// Codec logging runs on the calling thread straight away, even when the observer
		// notification was posted for later.
		if(codecSettingsChanged(changedSettings))
			logCodecSettings();
	}

	/**
	 * Converts the stored SettingValue to the types given in params; there is no null check, so
	 * the setting must already have an entry in mSettings.
	 */
	private <T> T get(ESetting setting, Type[] params) {
		SettingValue value = mSettings.get(setting);

		return (T) value.convert(null, params);
	}

	/** Fills internal structures with references to settings, groups, etc. */
	private void initialize() {
		// Every ESetting gets listed under its group; a group's list is created the first time one
		// of its settings is seen.
		for (ESetting setting : ESetting.values()) {
			if (!mSettingGroups.containsKey(setting.getGroup())) {
				mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());
			}
			mSettingGroups.get(setting.getGroup()).add(setting);
		}

		// Values are loaded only after the group map exists, because the commit inside
		// loadSettings may check group membership in fireOnSettingsChanged.
		loadSettings();
	}

	/**
	 * Initializes a set of settings whose change requires sip stack restart.
	 */
	private void initializeSettingsRequiringRestart() {
		// Only settings in this set trigger reInit when they change; a setting that must take
		// effect through a SIP stack reInit has to be added here, any other setting changes
		// without it.
		mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);

		mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);
		mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);
		mSettingsThatRequireSipStackReInit.add(ESetting.EncodeHashInUri);

		mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
		mSettingsThatRequireSipStackReInit.add(ESetting.PlaybackStream);
		mSettingsThatRequireSipStackReInit.add(ESetting.AudioSource);
		mSettingsThatRequireSipStackReInit.add(ESetting.ECAudioEffect);
		mSettingsThatRequireSipStackReInit.add(ESetting.NSAudioEffect);
		mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareAEC);
		mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareNS);

		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);

		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoEnd);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioEnd);
		mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortEnd);

		mSettingsThatRequireSipStackReInit.add(ESetting.ForceAudioTrackApi);
		mSettingsThatRequireSipStackReInit.add(ESetting.PlayMusicOnHold);
		mSettingsThatRequireSipStackReInit.add(ESetting.NativeCallInterruption);
		mSettingsThatRequireSipStackReInit.add(ESetting.TelephonyCodecPayloadType);
	}

	private boolean isGroupSettingChanged(ESettingGroup groupSetting, Set<ESetting> changedSettings)
	{
		 // Delegates with the group's settings; an unknown group yields an empty array and so
		 // false.
		 return isGroupSettingChanged(getSettingsByGroup(groupSetting), changedSettings);
	}

	/**
	 * Returns true at the first setting of the group found in changedSettings; an empty group or
	 * an empty change set gives false.
	 */
	private boolean isGroupSettingChanged(ESetting[] groupSettings, Set<ESetting> changedSettings)
	{
		boolean groupSettingChanged = false;
		for (ESetting setting : groupSettings) {
			if (changedSettings.contains(setting)) {
				groupSettingChanged = true;
				break;
			}
		}
		return groupSettingChanged;
	}

	/**
	 * Commits with dependant-setting validation off, because this runs from the constructor before
	 * onStartCtrl has created mAppFeaturesManager.
	 */
	private void loadSettings() {
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		SettingsUpdateTransaction settingsForUpdate = new SettingsUpdateTransaction();
		loadSettings(settingsForUpdate);
		settingsForUpdate.commitUpdates(false);
	}

	/**
	 * Fills mSettings directly from one of four sources per setting: stored raw values for
	 * persisted mutable settings, the upgrade manager's old revisions for the two revision
	 * settings, a branding value, or a hardcoded default. Upgrade steps then run on the
	 * transaction, which reads through to the freshly filled map.
	 */
	private void loadSettings(SettingsUpdateTransaction settingsForUpdate)
	{
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		Branding branding = mBrandingManager.getBranding();

		// Starts from an empty map; the loop below puts an entry back for every ESetting.
		mSettings.clear();

		for (ESetting setting : ESetting.values()) {
			SettingValue value;
			if (SettingsPersister.isPersisted(setting) && !setting.isImmutable()) {

				value = setting.getType().getInstance();
				ArrayList<String> rawValues = SettingsPersister.readRaw(setting);
				boolean commitUpgradedValue = false;

				try {
					// rawValues are converted only after upgradeSettingOnRead has been given them,
					// and its returned flag decides whether the raw form is written back to
					// storage.
					commitUpgradedValue = mSettingsUpgradeManager.upgradeSettingOnRead(setting, rawValues);
					String[] rawValuesArray = rawValues.toArray(new String[rawValues.size()]);
					value.deserialize(rawValuesArray);

					if (commitUpgradedValue) {
						SettingsPersister.writeRaw(setting, rawValuesArray);
					}

				} catch (RuntimeException exception) {
					Log.e(TAG, "Error deserializing setting: " + setting.getName());
					throw exception;
				}

			} else if (setting == ESetting.SettingsRevision) {
				// The revision settings start from the old revisions known to the upgrade manager,
				// so the upgrade steps below run against the previous state.
				value = setting.getType().getInstance();
				value.assign(mSettingsUpgradeManager.getOldSettingsRevision());

			} else if (setting == ESetting.AccSettingsRevision) {
				value = setting.getType().getInstance();
				value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());

			} else {
				if (branding.containsSetting(setting)) {
					// Cloned because the private set assigns into the stored object in place,
					// which would otherwise change branding's own copy.
					value = branding.getSettingValue(setting).clone();
				} else {
					if (setting.hasHardcodedDefaultValue()) {
						value = setting.getType().getInstance();

						Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();

						// A hardcoded default that is itself an ESetting means "use branding's
						// value of that other setting": the referenced value is converted and
						// assigned to a fresh instance of this setting's type.
						if (hardcodedDefaultValue instanceof ESetting) {
							ESetting settingReference = (ESetting) hardcodedDefaultValue;
							Object valueFromBranding = branding.getSettingValue(settingReference).convert(null, (Type[]) null);						
							value.assign(valueFromBranding);
						} else {
							value.assign(hardcodedDefaultValue);
						}
					} else {
						String message = "Default value not defined for setting: " + setting.getName();
						Log.e(TAG, message);
						// A setting with neither a branding value nor a hardcoded default stops
						// loading with an exception.
						throw new RuntimeException(message);
					}
				}

				mSettings.put(setting, value);
				// Default values are written to storage so the next start reads them back as
				// persisted values.
				SettingsPersister.writeSettingValue(setting, value);
			}
			mSettings.put(setting, value);

		}

		// All writes made in the loop are flushed once, after the last setting.
		SettingsPersister.flush();

		mSettingsUpgradeManager.upgradeSettings(settingsForUpdate);
		mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(settingsForUpdate);
		mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(settingsForUpdate);

		// Ensure that current (persisted) values of market license retrial
		// do not exceed current allowed limits.
		int currentFailuresLimit = settingsForUpdate.getInt(ESetting.MarketLicenseFailuresTreshold);
		int currentFailuresRecheckInMinutes = settingsForUpdate.getInt(ESetting.MarketLicenseFailuresRecheckInterval);

		if (currentFailuresLimit > 12)
		{
			settingsForUpdate.set(ESetting.MarketLicenseFailuresTreshold, 12);
		}

		if (currentFailuresRecheckInMinutes > 7200)
		{
			settingsForUpdate.set(ESetting.MarketLicenseFailuresRecheckInterval, 7200);
		}
	}

	/**
	 * Commits with dependant-setting validation, so onStartCtrl must have created
	 * mAppFeaturesManager before this runs.
	 */
	private void loadSettingsPart2() {
		SettingsUpdateTransaction settingsForUpdate = new SettingsUpdateTransaction();
		loadSettingsPart2(settingsForUpdate);
		settingsForUpdate.commitUpdates();
	}

	/**
	 * Second loading phase, run once GUI keys are known: it merges GUI visibilities, upgrades
	 * account settings, records the build revision and forces dependant settings, all into the
	 * caller's transaction.
	 */
	private void loadSettingsPart2(SettingsUpdateTransaction settingsForUpdate)
	{
		Branding branding = mBrandingManager.getBranding();

		// GUI visibilities are taken from branding only when a value is not set yet or
		// a new build revision is detected.
		Map<String, EGuiVisibility> guiVisibilitiesFromSettings = settingsForUpdate.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		// A missing map is treated as empty, so every branding key then takes its branding
		// visibility.
		if (guiVisibilitiesFromSettings == null)
			guiVisibilitiesFromSettings = new HashMap<String, EGuiVisibility>();

		for (IGuiKey guiKey : branding.getGuiKeys())
		{
			// Stored visibilities win unless the build revision is new. Example: stored {A:
			// Hidden}, branding keys A and B: on the same build A stays Hidden and B comes from
			// branding; on a new build both come from branding. Stored keys that branding does not
			// list are kept either way.
			if (!guiVisibilitiesFromSettings.containsKey(guiKey.getName()) || mSettingsUpgradeManager.isNewBuildRevision())
				guiVisibilitiesFromSettings.put(guiKey.getName(), branding.getGuiVisibility(guiKey));
		}
		
		// One device model gets the "VP8" key hidden, applied after the branding merge so it
		// overrides both stored and branding values.
		if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80) {
			guiVisibilitiesFromSettings.put("VP8", EGuiVisibility.Hidden);
		}
		
		settingsForUpdate.set(ESetting.GuiVisibilities, guiVisibilitiesFromSettings);

		mSettingsUpgradeManager.upgradeAccounts(settingsForUpdate);
		mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(settingsForUpdate);

		settingsForUpdate.set(ESetting.BuildRevision, Utils.getRevision());

		// Force values of dependant settings - this modifies some of the previously set values.
		mAppFeaturesManager.forceDependantSettingsValues(settingsForUpdate);

		// Check that the settings revisions in memory match the upgraded ones.
		if (getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision()) {
			Log.e(TAG, "Settings revision upgrade failed!");
		}

		if (getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision()) {
			Log.e(TAG, "Account settings revision upgrade failed!");
		}
	}

	/**
	 * Logs one line per network type, each codec written as name(enabled;priority), for example
	 * "NAME(true;3)"; a codec missing from a priority map shows its priority as null.
	 */
	private void logCodecSettings()
	{
		Map<ECodecType, Integer> cellCodecPriorities = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiCodecPriorities = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);

		ECodecType[] codecs = ECodecType.values();
		String str = "Cell codecs: ";
		for (int i = 0; i < codecs.length; i++)
		{
			if (i > 0)
				str += ", ";
			str += codecs[i].name() + "(" + getBool(codecs[i].getCellSetting()) + ";" + cellCodecPriorities.get(codecs[i]) + ")";
		}

		Log.d(TAG, str);

		str = "Wifi codecs: ";
		for (int i = 0; i < codecs.length; i++)
		{
			if (i > 0)
				str += ", ";
			str += codecs[i].name() + "(" + getBool(codecs[i].getWifiSetting()) + ";" + wifiCodecPriorities.get(codecs[i]) + ")";
		}

		Log.d(TAG, str);
	}

	/**
	 * Same source rules as loadSettings, but values go into the caller's transaction instead of
	 * directly into mSettings, so the old values stay current until commit and the commit can tell
	 * which settings changed. Defaults are still written to storage immediately.
	 */
	private void reloadSettings(SettingsUpdateTransaction settingsForUpdate)
	{
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		Branding branding = mBrandingManager.getBranding();

		for (ESetting setting : ESetting.values())
		{
			SettingValue value;
			if (SettingsPersister.isPersisted(setting) && !setting.isImmutable())
			{
				value = setting.getType().getInstance();
				ArrayList<String> rawValues = SettingsPersister.readRaw(setting);
				boolean commitUpgradedValue = false;

				try {
					commitUpgradedValue = mSettingsUpgradeManager.upgradeSettingOnRead(setting, rawValues);
					String[] rawValuesArray = rawValues.toArray(new String[rawValues.size()]);
					value.deserialize(rawValuesArray);

					if (commitUpgradedValue) {
						SettingsPersister.writeRaw(setting, rawValuesArray);
					}
				} catch (RuntimeException exception) {
					Log.e(TAG, "Error deserializing setting: " + setting.getName());
					throw exception;
				}
			} else if (setting == ESetting.SettingsRevision) {
				value = setting.getType().getInstance();
				value.assign(mSettingsUpgradeManager.getOldSettingsRevision());
			} else if (setting == ESetting.AccSettingsRevision) {
				value = setting.getType().getInstance();
				value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
			} else {
				if (branding.containsSetting(setting)) {
					value = branding.getSettingValue(setting).clone();
				} else {
					if (setting.hasHardcodedDefaultValue()) {
						value = setting.getType().getInstance();
						Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
						if (hardcodedDefaultValue instanceof ESetting) {
							ESetting settingReference = (ESetting) hardcodedDefaultValue;
							Object valueFromBranding = branding.getSettingValue(settingReference).convert(null, (Type[]) null);
							value.assign(valueFromBranding);
						} else {
							value.assign(hardcodedDefaultValue);
						}
					} else {
						String message = "Default value not defined for setting: " + setting.getName();
						Log.e(TAG, message);
						throw new RuntimeException(message);
					}
				}

				SettingsPersister.writeSettingValue(setting, value);
			}
			// Every setting is staged, including those read from storage, so the transaction holds
			// a full set of values for the new user.
			settingsForUpdate.set(setting, value);
		}

		SettingsPersister.flush();

		mSettingsUpgradeManager.upgradeSettings(settingsForUpdate);
		mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(settingsForUpdate);
		mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(settingsForUpdate);

		// Ensure that current (persisted) values of market license retrial
		// do not exceed current allowed limits.
		int currentFailuresLimit = settingsForUpdate.getInt(ESetting.MarketLicenseFailuresTreshold);
		int currentFailuresRecheckInMinutes = settingsForUpdate.getInt(ESetting.MarketLicenseFailuresRecheckInterval);

		if (currentFailuresLimit > 12)
		{
			settingsForUpdate.set(ESetting.MarketLicenseFailuresTreshold, 12);
		}

		if (currentFailuresRecheckInMinutes > 7200)
		{
			settingsForUpdate.set(ESetting.MarketLicenseFailuresRecheckInterval, 7200);
		}
	}

	/**
	 * Assigns into the SettingValue object already held in mSettings; the old state is cloned
	 * first so the change can still be detected. Storage, observers and the global mirror are
	 * touched only when the value really changed, while updateStaticClasses runs on every call.
	 */
	private void set(ESetting setting, Object value) {

		if (setting == null) {
			Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
		}

		SettingValue settingValue = mSettings.get(setting);
		// The clone is needed because assign mutates the very object that mSettings holds, so
		// comparing against it afterwards would always find them equal.
		SettingValue oldSettingValue = settingValue.clone();
		settingValue.assign(value);
		// Validation runs after assignment and receives the stored object, so any correction it
		// makes lands in mSettings before the comparison.
		mAppFeaturesManager.valideateDependantSetting(setting, settingValue);

		updateStaticClasses(setting, value);

		if (!settingValue.equals(oldSettingValue)) {
			SettingsPersister.writeSettingValue(setting, settingValue);
			SettingsPersister.flush();
			fireOnSettingsChanged(EnumSet.of(setting));

			// A non-empty persister user means the value just went to that user's storage;
			// globally persisted settings are written to the global ("") storage as well.
			if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals(""))
			{
				// If persister is user based and setting is also global, write it to real global persister.
				SharedPreferencesSettingsPersister globalSettingsPersister = new SharedPreferencesSettingsPersister("settings", "");
				globalSettingsPersister.writeSettingValue(setting, settingValue);
				globalSettingsPersister.flush();
			}
		}
	}

	/**
	 * Pushes VerboseLogging into the logger and, when Utils.canDisableLogs allows, into the SIP
	 * stack. The value may arrive as a plain Boolean or as a SettingBoolean; any other type is
	 * ignored, and no other setting has an effect here.
	 */
	private void updateStaticClasses(ESetting setting, Object value)
	{
		if (setting == ESetting.VerboseLogging) {
			boolean val;
			boolean isValueValid = true;
			if (value instanceof Boolean) {
				val = (Boolean) value;
			} else if (value instanceof SettingBoolean) {
				val = ((SettingBoolean) value).getValue();
			} else {
				isValueValid = false;
				val = false;
			}
			if (isValueValid) {
				Log.d(TAG, "VerboseLogging = " + val);
				Log.setVerbose(val);		
				if (Utils.canDisableLogs())
				{
					SipStackManager.getInstance().setLoggingEnabled(val);
				}
			}
		}
	}

	@Override
	public boolean areSimplifiedServiceMessagesEnabled()
	{
		// All three must hold: the feature flag, the user's SsmEnabled choice, and an app base
		// license of type eAndroidMarket.
		return getBool(ESetting.FeatureSimplifiedServiceMessages) && getBool(ESetting.SsmEnabled) && (EBaseLicenseType.eAndroidMarket == LicenseUtil.getAppBaseLicenseType());
	}

	/** ISettingsCtrlActions methods **/

	@Override
	public void attachObserver(final ISettingsCtrlObserver observer) {

		if (observer instanceof ISettingsObserver)
		{
			m_settingsObservableAdapter.attachObserver((ISettingsObserver) observer);
		}
		if (observer instanceof IAccountTemplatesObserver)
		{
			m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver) observer);
		}
		if (observer instanceof IItspObserver)
		{
			m_itspObservableAdapter.attachObserver((IItspObserver) observer);
		}
	}

	@Override
	public void attachObserver(ISettingsObserver observer,	ESettingGroup[] observedSettingsGroup) {
		m_settingsObservableAdapter.attachObserver(observer, observedSettingsGroup);
	}

	@Override
	public boolean callRecordingEnabled() {
		return getBool(ESetting.FeatureCallRecording) && getBool(ESetting.CallRecordingEnabled);
	}

	/**
	 * Checks if given feature is allowed. Currently all features are allowed.
	 */
	@Override
	public boolean checkAppFeature(ESetting feature)
	{
		return true;
	}

	@Override
	public void detachObserver(ISettingsCtrlObserver observer) {
		// Removes the observer from each adapter whose interface it implements, mirroring
		// attachObserver.
		if (observer instanceof ISettingsObserver)
		{
			m_settingsObservableAdapter.detachObserver((ISettingsObserver) observer);
		}
		if (observer instanceof IAccountTemplatesObserver)
		{
			m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver) observer);
		}
		if (observer instanceof IItspObserver)
		{
			m_itspObservableAdapter.detachObserver((IItspObserver) observer);
		}
	}

	@Override
	public boolean genbandEnabled() {
		return getBool(ESetting.FeatureGenband);
	}

	@Override
	public AccTemplate getAccountTemplate(Account account) {
		return mBrandingManager.getAccountTemplate(account);
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mBrandingManager.getAccountTemplates();
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateDataSource) {
		return mBrandingManager.getAccountTemplates(accountType, templateDataSource);
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccTemplateType... templateDataSources) {
		return mBrandingManager.getAccountTemplates(templateDataSources);
	}

	@Override
	public boolean getBool(ESetting setting) {
		return get(setting, new Type[]{Boolean.class});
	}

	@Override
	public boolean getBool(String aUsername, ESetting setting)
	{
		// For an existing user the value comes straight from that user's stored preferences, not
		// from memory; otherwise the current in-memory value is returned.
		if (SettingsPersister.DefaultPersister.userExists(aUsername))
		{
			SettingValue value = new SharedPreferencesSettingsPersister("settings", aUsername).readSettingValue(setting);
			return (Boolean) value.convert(null, Boolean.class);
		}
		else
		{
			return getBool(setting);
		}
	}

	@Override
	public Branding getBranding() {
		return mBrandingManager.getBranding();
	}

	/**
	 * Resolves the account named by ESetting.BroadWorksAccountId, falling back to the primary
	 * account and saving its nickname as the new id. Throws BroadWorksException if neither exists.
	 */
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		IAccountsCtrlActions accountCtrlToUse = mController.getAccountsCtrl().getEvents();
		String broadWorksAccountId = getStr(ESetting.BroadWorksAccountId);
		Account broadWorksAccount = accountCtrlToUse.getAccount(broadWorksAccountId);

		if (broadWorksAccount == null)
		{
			broadWorksAccount = accountCtrlToUse.getPrimaryAccount();
			if (broadWorksAccount == null)
			{
				throw new BroadWorksException("No BroadWorks and no primary account defined.");
			}
			else
			{
				set(ESetting.BroadWorksAccountId, broadWorksAccount.getStr(EAccSetting.Nickname));
			}
		}

		// Missing credentials are filled in this order of preference: the stored XSI username and
		// password when both are set; the account's own auth name and password when no
		// provisioning username is set; otherwise the provisioning username and password. The
		// updated account is then saved through changeAccount.
		if (TextUtils.isEmpty(broadWorksAccount.getStr(EAccSetting.BwUserName)) ||
				TextUtils.isEmpty(broadWorksAccount.getStr(EAccSetting.BwPassword)))
		{
			if (!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername)) &&
					!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword)))
			{
				broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
				broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
			}
			else if (TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername)))
			{
				broadWorksAccount.set(EAccSetting.BwUserName, broadWorksAccount.getStr(EAccSetting.AuthName));
				broadWorksAccount.set(EAccSetting.BwPassword, broadWorksAccount.getStr(EAccSetting.Password));
			}
			else
			{
				broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
				broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
			}
			accountCtrlToUse.changeAccount(broadWorksAccount, true);
		}

		return broadWorksAccount;
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		// Default values are read from the current branding.
		return mBrandingManager.getBranding();
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) {
		return get(setting, new Type[]{enumType});
	}

	@Override
	public ISettingsCtrlActions getEvents() {
		return this;
	}

	@Override
	public float getFloat(ESetting setting) {
		return get(setting, new Type[]{Float.class});
	}

	@Override
	public AccTemplate getGenericTemplate(EAccountType accountType) {
		return mBrandingManager.getGenericTemplate(accountType);
	}

	@Override
	public EGuiVisibility getGuiVisibility(int guiElem) {
		// Maps a numeric GUI element id to its key through the branding manager's key map, so
		// initializeGuiKeys must have run first.
		IGuiKey guiKey = mBrandingManager.getGuiKeyMap().getGuiKey(guiElem);
		return getGuiVisibility(guiKey.getName());
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		return getGuiVisibility(guiKey.getName());
	}

	@Override
	public EGuiVisibility getGuiVisibility(String guiKeyName) {
		Map<String, EGuiVisibility> guiVisibilities = getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		// Returns null for a key name that has no entry in the stored GUI visibility map.
		return guiVisibilities.get(guiKeyName);
	}

	@Override
	public int getInt(ESetting setting) {
		return get(setting, new Type[]{Integer.class});
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type elementType) {
        SettingValue settingValue = mSettings.get(setting);

        return (List<T>)settingValue.convert(null, List.class, elementType);
	}

	@Override
	public long getLong(ESetting setting) {
		// Same conversion path as the other getters, with the result cast to a primitive long.
		return (long) get(setting, new Type[]{Long.class});
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
		SettingValue settingValue = mSettings.get(setting);

		return (Map<K, V>) settingValue.convert(null, Map.class, keyType, valueType);
	}

	@Override
	public AccTemplate getProvisionedTemplate(EAccountType accountType) {
		return mBrandingManager.getProvisionedTemplate(accountType);
	}

	@Override
	public SettingValue getSettingValue(ESetting setting) {
		// Returns the live object held in mSettings; changing it alters the in-memory value
		// without persisting it or notifying observers.
		return mSettings.get(setting);
	}

	@Override
	public ESetting[] getSettings()
	{
		return ESetting.values();
	}

	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup settingGroup) {
		ArrayList<ESetting> settings = mSettingGroups.get(settingGroup);

		// Returns a new array each time; a group with no settings gives an empty array rather than
		// null.
		return settings != null ? settings.toArray(new ESetting[settings.size()]) : new ESetting[0];
	}

	@Override
	public SettingsUpgradeManager getSettingsUpgradeManager() {
		// The instance is replaced on every load and reload, so callers get whichever one the
		// latest load created.
		return mSettingsUpgradeManager;
	}

	@Override
	public String getStr(ESetting setting) {
		return get(setting, new Type[]{String.class});
	}

	@Override
	public String getStr(String aUsername, ESetting setting)
	{
		// Same lookup rule as getBool with a username: stored preferences for an existing user,
		// in-memory value otherwise.
		if (SettingsPersister.DefaultPersister.userExists(aUsername))
		{
			SettingValue value = new SharedPreferencesSettingsPersister("settings", aUsername).readSettingValue(setting);
			return (String) value.convert(null, String.class);
		}
		else
		{
			return getStr(setting);
		}
	}

	@Override
	public void initializeGuiKeys(IGuiKeyMap guiKeyMap) {
		// The ITSP manager and the second loading phase both come after GUI key initialisation,
		// because loadSettingsPart2 reads the branding GUI keys.
		mBrandingManager.initGuiKeys(guiKeyMap, this, mSettingsUpgradeManager);
		mItspManager = new ItspManager(this, guiKeyMap, this, mBrandingManager);
		loadSettingsPart2();
	}

	@Override
	public boolean isBroadworksEnabled() {
		// Needs the feature and user flags plus one of: a free or trial base license, the auto-buy
		// flag, or a completed purchase. The billing controller is asked only when the earlier
		// checks fail, and mController must be set by then.
		return getBool(ESetting.FeatureBroadWorks) && getBool(ESetting.BroadWorksEnabled) &&
				((EBaseLicenseType.eFree == LicenseUtil.getAppBaseLicenseType()) ||
						(EBaseLicenseType.eTrial == LicenseUtil.getAppBaseLicenseType()) ||
						getBool(ESetting.FeatureAutoBuyBW) ||
						mController.getBillingCtrl().getEvents().isPurchased(EBillingItem.BroadWorksFeature)
						);
	}

	@Override
	public boolean isCallParkEnabled() {
		// Enabled only when the feature is on and both the park extension and the park location
		// are non-empty.
		return getBool(ESetting.FeatureCallPark) &&
				!TextUtils.isEmpty(getStr(ESetting.CallParkExtension)) &&
				!TextUtils.isEmpty(getStr(ESetting.CallParkLocation));
	}

	@Override
	public boolean isCallbackEnabled() {
		// Enabled only when the feature is on and a callback URL is set.
		return getBool(ESetting.FeatureCallBack) &&
				!TextUtils.isEmpty(getStr(ESetting.CallBackUrl));
	}

	@Override
	public boolean isItspRefreshed() {
		return mItspManager.isRefreshed();
	}

	@Override
	public boolean isPrefixCallingEnabled() {
		return getBool(ESetting.FeatureCustomPrefixCalling) && getBool(ESetting.CustomPrefixCallingEnabled);
	}

	@Override
	public boolean isPullCallEnabled() {
		return getBool(ESetting.FeaturePullCall);
	}

	@Override
	public boolean ldapEnabled() {
		return getBool(ESetting.LdapEnabled);
	}

	/**
	 * Sends the action to every observer attached to the template adapter.
	 */
	public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesObserver> action) {
		m_accTemplatesObservableAdapter.notifyObserver(action);
	}

	public void notifyItspObserver(INotificationAction<IItspObserver> action) 	{
		m_itspObservableAdapter.notifyObserver(action);
	}

	@Override
	public void notifyObserver(INotificationAction<ISettingsCtrlObserver> action) {
		super.notifyObserver(action);
	}

	/**
	 * The changed set is passed along so group-filtered observers can be skipped when none of
	 * their settings changed.
	 */
	public void notifySettingsObserver(INotificationAction<ISettingsObserver> action, Set<ESetting> changedSettings) {
		m_settingsObservableAdapter.notifyObserver(action, changedSettings);
	}

	@Override
	public void onAccTemplateAdded(AccTemplate accTemplate) {
		fireOnAccTemplateAdded(accTemplate);
	}

	@Override
	public void onAccTemplateChanged(AccTemplate accTemplate) {
		fireOnAccTemplateChanged(accTemplate);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate accTemplate) {
		fireOnAccTemplateRemoved(accTemplate);
	}

	@Override
	public void onCallQualityChanged(int aQuality) {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onIncomingCallUiNeeded() {
	}

	@Override
	public void onItspResult(EItspResult result) {
		fireOnItspResult(result);
	}

	@Override
	public void onMicrophoneMuteChanged() {

	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType eConnType) {
	}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState) {
		// This controller is subscribed to phone events only while a reInit is pending, so each
		// state change checks whether all calls have ended.
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		if (phoneCtrl.getEvents().getCallCount() == 0)
		{
			// Unsubscribes as soon as no call remains, then runs the deferred reInit once and
			// clears the flag.
			phoneCtrl.getObservable().detachObserver(this);

			if (mSipStackReInitScheduled)
			{
				Log.d(TAG, "Call ended, executing scheduled reinit.");
				IAccountsCtrlActions aCtrl = mController.getAccountsCtrl().getEvents();
				aCtrl.reInit();

				mSipStackReInitScheduled = false;
			}

		}
	}

	@Override
	public void onPoorNetworkQuality(boolean aIsConnPoor) {
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean aIsHeadsetConnected) {}

	@Override
	public void OnBluetoothStateChanged(boolean isBtOn) {}

	@Override
	public void OnDisplayMessage(String text) {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void OnManualHandoff(boolean toLte) {
	}

	@Override
	public void OnMissedCall() {}

	@Override
	public void OnUIEventCallback(int eventId, Object[] arguments) {}

	@Override
	public void OnNewCommLog(ICommLog commLog) {}

	@Override
	public void OnPktLossInfo(int lossPercent) {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void OnCallDataUpdated(CallData callData) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnNativeCallTerminated() {}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		// Creates the AppFeaturesManager, which must exist before initializeGuiKeys, any outer set
		// call or any validating commit.
		Stopwatch timer = new Stopwatch();
		mController = aController;
		mContext = aContext;

		mAppFeaturesManager = new AppFeaturesManager(mController, this);

		timer.stop("SettingsCtrl constructor");
	}

	@Override
	public void OnVQmonServerPostFinished(boolean isSuccess, Exception exception) {
		// Do nothing
	}

	@Override
	public void refreshItsp() {
		mItspManager.refresh();
	}

	@Override
	public boolean remoteDebugEnabled() {
		return getBool(ESetting.FeatureRemoteDebug) &&
		       !TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl));
	}

	/**
	 * Resolves defaults the same way loading does (branding value, else hardcoded default or the
	 * referenced setting's branding value), but a setting without any default is logged and
	 * skipped instead of aborting. All resets are committed together, so observers get one event
	 * for the whole list.
	 */
	@Override
	public void resetToDefaults(List<ESetting> settings) {
		SettingsUpdateTransaction updt = startUpdateTransaction();
		Branding branding = getBranding();

		for (ESetting setting : settings) {
			SettingValue value;

			if (branding.containsSetting(setting)) {
				value = branding.getSettingValue(setting).clone();
			} else if (setting.hasHardcodedDefaultValue()) {
				value = setting.getType().getInstance();

				Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
				if (hardcodedDefaultValue instanceof ESetting) {
					ESetting settingReference = (ESetting) hardcodedDefaultValue;
					Object valueFromBranding = branding.getSettingValue(settingReference).convert(null, (Type[]) null);
					value.assign(valueFromBranding);
				} else {
					value.assign(hardcodedDefaultValue);
				}
			} else {
				Log.e(TAG, "Default value not defined for setting: " + setting.getName());
				value = null;
			}

			if (value != null) {
				updt.set(setting, value);
			}
		}
		updt.commitUpdates();
	}

	@Override
	public void scheduleItspRefresh() {
		mItspManager.scheduleRefresh();
	}

	@Override
	public void set(ESetting setting, int value) {		
		set(setting, Integer.valueOf(value));
	}

	@Override
	public void set(ESetting setting, long value) {
		set(setting, Long.valueOf(value));
	}

	@Override
	public void set(ESetting setting, Variant value) {
		set(setting, (Object) value);
	}

	/**
	 * Sets new value for specified setting.
	 * Notifies observers (if new value is different from current) so that they take appropriate action if needed
	 *
	 * @param setting Setting whose value is being changed
	 * @param value New value
	 */
	@Override
	public void set(ESetting setting, SettingValue value) {
		if (setting == null) {
			Log.e(TAG, "set(ESetting setting, SettingValue value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, SettingValue value) - setting is null.");
		}

		// A simple value given for a container setting is assigned like a plain object.
		if (setting.getType().equals(SettingType.Container()) && value.getType().isSimpleSetting() && !value.getType().equals(SettingType.Container())) {
			set(setting, (Object) value);
		} else {

			if (value == null) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - value is null.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
			}

			// Types must match exactly; a mismatch throws before anything is stored.
			if (!setting.getType().equals(value.getType())) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - incompatible setting types.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
			}

			// put returns the previous value, which is compared to decide whether to persist and
			// notify.
			SettingValue oldValue = mSettings.put(setting, value);

			if (!oldValue.equals(value)) { // New value  compared to old
				SettingsPersister.writeSettingValue(setting, value);
				SettingsPersister.flush();
				fireOnSettingsChanged(EnumSet.of(setting));

				if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals(""))
				{
					// If persister is user based and setting is also global, write it to real global persister.
					SharedPreferencesSettingsPersister globalSettingsPersister = new SharedPreferencesSettingsPersister("settings", "");
					globalSettingsPersister.writeSettingValue(setting, value);
					globalSettingsPersister.flush();
				}

			}
		}
	}

	@Override
	public void set(ESetting setting, Boolean value) {
		set(setting, (Object) value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting setting, T value) {
		set(setting, (Object) value);
	}

	@Override
	public void set(ESetting setting, String value) {
		set(setting, (Object) value);
	}

	@Override
	public <T> void set(ESetting setting, List<T> value) {
		set(setting, (Object) value);
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value) {
		set(setting, (Object) value);
	}

	/**
	 * Sets persister user and reloads settings.
	 *
	 * @param aUsername All settings will be read from this user persister.
	 */
	@Override
	public void setUser(String aUsername)
	{
		// If currently logged out
		if (TextUtils.isEmpty(aUsername))
		{
			SettingsPersister.DefaultPersister.setUser(aUsername);
		}
		else // Logging in
		{
			SharedPreferencesSettingsPersister globalPersister = new SharedPreferencesSettingsPersister("settings", "");

			boolean userExists = SettingsPersister.DefaultPersister.userExists(aUsername);

			SettingsPersister.DefaultPersister.setUser(aUsername);

			// First time login for the user, write all to user storage
			Set<ESetting> settingSet = !userExists ? EnumSet.allOf(ESetting.class) : mGlobalyPersistedSettings;

			// Copy the selected settings from the global persister to the user persister
			for (ESetting setting : settingSet)
			{
				SettingValue value = globalPersister.readSettingValue(setting);
				SettingsPersister.DefaultPersister.writeSettingValue(setting, value);
			}

			SettingsPersister.DefaultPersister.flush();
		}

		SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();
		
		reloadSettings(transaction);
		
		loadSettingsPart2(transaction);
		transaction.commitUpdates();
	}

	@Override
	public SettingsUpdateTransaction startUpdateTransaction() {
		return new SettingsUpdateTransaction();
	}

	/**
	 * Buffers pending values in updates; reads return the pending value if there is one, else the
	 * committed one from mSettings. A commit moves the pending objects into mSettings, persists
	 * the changed ones and clears the buffer, so the same transaction can be reused.
	 */
	public class SettingsUpdateTransaction implements ISettings<ESetting> {

		private EnumMap<ESetting, SettingValue> updates = new EnumMap<ESetting, SettingValue>(ESetting.class);

		private <T> T get(ESetting setting, Type[] params) {
			SettingValue value = updates.get(setting);
			if (value == null) {
				value = mSettings.get(setting);
			}

			return (T) value.convert(null, params);
		}

		/**
		 * The first set of a setting in this transaction creates a fresh instance of its type;
		 * later sets of the same setting assign into that same pending object.
		 */
		private void set(ESetting setting, Object value) {

			if (setting == null) {
				Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			SettingValue settingValue = updates.get(setting);
			if (settingValue == null)
			{
				settingValue = setting.getType().getInstance();
				updates.put(setting, settingValue);
			}

			settingValue.assign(value);
		}

		public boolean commitUpdates() {
			return commitUpdates(true);
		}

		/**
		 * Returns true when at least one setting changed; observers are notified only in that
		 * case.
		 */
		public boolean commitUpdates(boolean dependantSettingValidation) {
			Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(dependantSettingValidation);

			if (changedSettings.size() > 0)
			{
				fireOnSettingsChanged(changedSettings);
			}

			return changedSettings.size() > 0;
		}

		public Set<ESetting> commitUpdatesWithoutFiringEvent()
		{
			return commitUpdatesWithoutFiringEvent(true);
		}

		/**
		 * For each pending setting: optional validation, move into mSettings, update static
		 * classes, then persist and mirror globally only if it differs from the old value.
		 * Example: two pending updates where one equals the stored value return a set with just
		 * the other.
		 */
		public Set<ESetting> commitUpdatesWithoutFiringEvent(boolean dependantSettingValidation)
		{
			EnumSet<ESetting> changedSettings = EnumSet.noneOf(ESetting.class);
			// Nothing pending means nothing to commit, and no flush happens.
			if (updates.size() == 0) return changedSettings;

			for (ESetting setting : updates.keySet())
			{
				SettingValue value = updates.get(setting);

				// Check dependant settings values.
				if (dependantSettingValidation)
				{
					mAppFeaturesManager.valideateDependantSetting(setting, value);
				}

				// The pending object replaces the stored one even when the values are equal, so
				// mSettings then holds the transaction's instance.
				SettingValue oldValue = mSettings.put(setting, value);

				updateStaticClasses(setting, value);

				 if (!value.equals(oldValue)) // New value  compared to old
				 {
					SettingsPersister.writeSettingValue(setting, value);
					changedSettings.add(setting);

					if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals(""))
					{
						// If persister is user based and setting is also global, write it to real global persister.
						SharedPreferencesSettingsPersister globalSettingsPersister = new SharedPreferencesSettingsPersister("settings", "");
						globalSettingsPersister.writeSettingValue(setting, value);
						globalSettingsPersister.flush();
					}
				 }
			}

			// Storage is flushed once for the whole batch, and only if something changed.
			if (changedSettings.size() > 0)
			{
				// Flush to file
				SettingsPersister.flush();
			}
			// Clearing makes a second commit of the same transaction a no-op and lets the object
			// be reused.
			updates.clear();

			return changedSettings;
		}

		@Override
		public boolean getBool(ESetting setting) {
			return get(setting, new Type[]{Boolean.class});
		}

		@Override
		public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) {
			return get(setting, new Type[]{enumType});
		}

		@Override
		public float getFloat(ESetting setting) {
			return get(setting, new Type[]{Float.class});
		}

		@Override
		public int getInt(ESetting setting) {
			return get(setting, new Type[]{Integer.class});
		}

		@Override
		public <T> List<T> getList(ESetting setting, Type elementType) {
			// Pending value first, committed value otherwise, as in every reader of this
			// transaction.
			SettingValue settingValue = updates.get(setting);
			if (settingValue == null) {
				settingValue = mSettings.get(setting);
			}

			return (List<T>) settingValue.convert(null, List.class, elementType);
		}

		@Override
		public long getLong(ESetting setting) {
			return (long) get(setting, new Type[]{Long.class});
		}

		@Override
		public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
			SettingValue settingValue = updates.get(setting);
			if (settingValue == null) {
				settingValue = mSettings.get(setting);
			}
			return (Map<K, V>) settingValue.convert(null, Map.class, keyType, valueType);
		}

		@Override
		public SettingValue getSettingValue(ESetting setting) {
			SettingValue settingValue = updates.get(setting);
			if (settingValue == null) {
				settingValue = mSettings.get(setting);
			}
			return settingValue;
		}

		@Override
		public String getStr(ESetting setting) {
			return get(setting, new Type[]{String.class});
		}

		/**
		 * Drops pending values without touching mSettings or storage.
		 */
		public void rollbackUpdates() {
			updates.clear();
		}

		@Override
		public void set(ESetting setting, int value) {
			set(setting, Integer.valueOf(value));
		}

		@Override
		public void set(ESetting setting, long value) {
			set(setting, Long.valueOf(value));
		}

		@Override
		public void set(ESetting setting, Variant value) {
			set(setting, (Object)value);
		}

		/**
		 * Sets new value for specified setting, which will be put in update transaction.
		 *
		 * The value is cloned before it is stored.
		 * @param setting Setting whose value is being changed
		 * @param value New value
		 */
		@Override
		public void set(ESetting setting, SettingValue value) {

			if (setting == null) {
				Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			if (value == null) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - value is null.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
			}

			if (!setting.getType().equals(value.getType())) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - incompatible setting types.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
			}

			updates.put(setting, value.clone());
		}

		@Override
		public void set(ESetting setting, Boolean value) {
			set(setting, (Object) value);
		}

		@Override
		public <T extends Enum<?>> void set(ESetting setting, T value) {
			set(setting, (Object) value);
		}

		@Override
		public void set(ESetting setting, String value) {
			set(setting, (Object) value);
		}

		@Override
		public <T> void set(ESetting setting, List<T> value) {
			set(setting, (Object) value);
		}

		@Override
		public <K, V> void set(ESetting setting, Map<K, V> value) {
			set(setting, (Object) value);
		}
	}
}
