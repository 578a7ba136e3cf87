/*
 * Holds one account's settings as a committed map plus a map of pending changes, with a
 * registration status and error details kept beside them. Every constructor fills the committed
 * map with one value per EAccSetting, taken from a source or from the setting's default. The typed
 * getters go through getSettingValue, so a pending change is seen before it is committed. Setters
 * record pending changes, which become committed only when applyChanges is called. clone, equals
 * and copyValuesToTemplate look only at committed values and ignore pending ones.
 */
package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ENatTravStrategyElem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Account implements ISettings<EAccSetting> {
	/**
	 * Stored and returned as given; clone does not copy it.
	 */
	private String mSourceAddress;
	/**
	 * Committed values; after construction it holds an entry for every EAccSetting.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	/**
	 * Pending values that override mAccSettings in getSettingValue until applyChanges moves them
	 * across.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mChanges = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	private EAccountStatus mAccountStatus = EAccountStatus.Disabled;
	private int mRegistrationErrorCode = 0;				// error code of the registration state
	private String mRegistrationErrorMessage = "";		// error message of the registration state

	/**
	 * Cached SDK status; clone does not copy it, so a clone starts again from the unregistered
	 * constant.
	 */
	private int lastSdkAccountStatus = TypeMapping.SDK_ACCOUNT_STATUS_UNREGISTERED;
	private int actualTransportType = 5;

	public Account() {
		initialize();
	}

	public Account(AccTemplate template) {
		initializeFromTemplate(template);
	}

	public Account(Map<EAccSetting, SimpleSettingValue> settings) {
		initializeFormSettings(settings);
	}

	/**
	 * clone passes true so that initialize is skipped and its defaults are not built only to be
	 * overwritten.
	 */
	private Account(boolean dummy) {	// used by clone
		if (!dummy) {
			initialize();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T get(EAccSetting setting, Type[] tag) {
		// Reads through getSettingValue, so a pending change wins over the committed value.
		return (T) getSettingValue(setting).convert(null, tag);
	}

	private void initialize() {
		for (EAccSetting setting : EAccSetting.values()) {
			// A fresh instance of the setting's declared type, with the hardcoded default assigned
			// only when the setting defines one.
			SimpleSettingValue value = (SimpleSettingValue) setting.getType().getInstance();
			if (setting.hasHardcodedDefaultValue()) {
				value.assign(setting.getHardcodedDefaultValue());
			}
			mAccSettings.put(setting, value);
		}
		// The starting status follows the Enabled setting: true gives TryingToRegister and false
		// gives Disabled.
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	private void initializeFormSettings(Map<EAccSetting, SimpleSettingValue> settings) {
		for (EAccSetting setting : EAccSetting.values()) {
			SimpleSettingValue value = settings.get(setting);
			if (value != null) {
				// Source values are cloned so that later edits here cannot change the caller's
				// map.
				value = value.clone();
			} else {
				value = (SimpleSettingValue) setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue()) {
					value.assign(setting.getHardcodedDefaultValue());
				}
			}
			mAccSettings.put(setting, value);
		}
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	private void initializeFromTemplate(AccTemplate template) {
		SimpleSettingValue value;

		for(EAccSetting setting : EAccSetting.values()) {
			if(template.containsSetting(setting)) {
                // Cloned so that the template and the account do not share value objects.
                value = template.getSettingValue(setting).clone();
			}
			else {
				value = (SimpleSettingValue) setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue()) {
					value.assign(setting.getHardcodedDefaultValue());
				}
			}
			mAccSettings.put(setting, value);
		}
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	private void set(EAccSetting setting, Object value) {
		// Immutable settings are logged and ignored, and no change is recorded for them.
		if (setting.isImmutable()) {
			Log.e("Account", "Can't change immutable account setting: " + setting.getName());
			return;
		}

		SimpleSettingValue changeValue = mChanges.get(setting);
		// Remembers whether the entry was just created, so that a failed assign can undo it
		// without dropping an earlier pending change.
		boolean isNewChange = changeValue == null;
		if (isNewChange) {
			changeValue = (SimpleSettingValue) setting.getType().getInstance();
			mChanges.put(setting, changeValue);
		}

		try {
			changeValue.assign(value);
		} catch (NumberFormatException e) {
			Log.e("Account", "NumberFormatException set: " + e);
			// A new entry that failed to parse is removed, which leaves no pending change. An
			// existing entry is kept and still goes through the check below.
			if (isNewChange) {
				mChanges.remove(setting);
				return;
			}
		}

		// A change equal to the committed value is dropped. For example, with Enabled committed as
		// true, set false and then true leaves mChanges empty, and hasChanges returns false.
		if (changeValue.equals(mAccSettings.get(setting))) {
			mChanges.remove(setting);
		}
	}

	public void applyChanges() {
		SimpleSettingValue value;

		for (EAccSetting setting : mChanges.keySet()) {
			value = mChanges.get(setting);
			// The change objects themselves become the committed values; they are not cloned.
			mAccSettings.put(setting, value);
		}

		mChanges.clear();
	}

	@Override
	public Account clone() {
		// Only committed values are copied, each one cloned. Pending changes, source address,
		// transport type and SDK status are not carried over.
		Account ans = new Account(true);
		for (Entry<EAccSetting, SimpleSettingValue> e :  mAccSettings.entrySet()) {
			ans.mAccSettings.put(e.getKey(), e.getValue().clone());
		}
		ans.mAccountStatus = this.mAccountStatus;
		ans.mRegistrationErrorCode = this.mRegistrationErrorCode;
		ans.mRegistrationErrorMessage = this.mRegistrationErrorMessage;
		return ans;
	}

	public AccTemplate copyValuesToTemplate(AccTemplate data) {
		// Copies cloned committed values into the given template and returns that same template.
		for(Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
			data.set(e.getKey(), e.getValue().clone());
		}
		return data;
	}

	void disable() {
		// Goes through setAccountStatus, so Enabled is recorded as a pending change and not
		// committed.
		setAccountStatus(EAccountStatus.Disabled);
	}

	void enable() {
		setAccountStatus(EAccountStatus.TryingToRegister);
	}

	public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> generalSettings) {
		ENatTravStrategy currentStrategy = getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
		Set<ENatTravStrategy> inferredStrategies = ENatTravStrategy.determineStrategy(this, generalSettings);

		if (!inferredStrategies.contains(currentStrategy)) {
			// An empty inferred set, or a current value of Custom, falls back to Custom. Otherwise
			// the first strategy from the set's iterator is taken.
			if (inferredStrategies.size() <= 0 || currentStrategy == ENatTravStrategy.Custom) {
				set(EAccSetting.NatTraversalStrategy, ENatTravStrategy.Custom);
			} else {
				set(EAccSetting.NatTraversalStrategy, inferredStrategies.iterator().next());
			}
		}

		// Make sure the custom map is synced with individual settings
		if(ENatTravStrategy.Custom == this.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class)) {
			// Reads the effective value, pending changes included, before copying the element map
			// into the general settings.
			Map<ENatTravStrategyElem, Boolean> map = ENatTravStrategyElem.getValuesMap(this);
			generalSettings.set(ESetting.NatTravStrategyCustom, map);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only the status and the committed settings are compared. Pending changes, error details
		// and the transport fields play no part.
		if (!(obj instanceof Account)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		Account acc = (Account) obj;
		if (mAccountStatus != acc.mAccountStatus)
			return false;

		if (mAccSettings.size() != acc.mAccSettings.size()) {
			return false;
		}

		for (Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
			SimpleSettingValue accValue = acc.mAccSettings.get(e.getKey());
			if(accValue == null || !accValue.equals(e.getValue())) {
				return false;
			}
		}
		return true;
	}

	public EnumMap<EAccSetting, SimpleSettingValue> getAccountSettings() {
		// Returns the live committed map, so writes to it bypass the pending-change tracking.
		return mAccSettings;
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	public int getActualTransportType() {
		return actualTransportType;
	}

	public boolean getAllow3gCallAcc() {
		// The stored flag is returned as is when the Utils build check is true and inverted
		// otherwise. getAllowVoipCallAcc below does the same.
		if (Utils.isGenbandAny()) {
			return getBool(EAccSetting.Allow3gCallAcc);
		}
		return !getBool(EAccSetting.Allow3gCallAcc);
	}

	public boolean getAllowVoipCallAcc() {
		if (Utils.isGenbandAny()) {
			return getBool(EAccSetting.AllowVoipCallsAcc);
		}
		return !getBool(EAccSetting.AllowVoipCallsAcc);
	}

	@Override
	public boolean getBool(EAccSetting setting) {
    	return (Boolean) get(setting, new Type[] { Boolean.class });
    }

	@Override
	public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumClass) {
		return (T) get(setting, new Type[] { enumClass });
    }

	@Override
	public float getFloat(EAccSetting setting) {
		return (Float) get(setting, new Type[] { Float.class });
	}

	public String getHandOffMethod() {
		return getStr(EAccSetting.HandOffMethod);
	}

	public String getHandOffNumber() {
		return getStr(EAccSetting.HandOffNumber);
	}

	public int getId() {
		return getInt(EAccSetting.Id);
    }

	@Override
	public int getInt(EAccSetting setting) {
		return (Integer) get(setting, new Type[] { Integer.class });
    }

	public int getLastSdkAccountStatus() {
		return lastSdkAccountStatus;
	}

	@Override
	public <T> List<T> getList(EAccSetting setting, Type contentClass) {
		return (List<T>) getSettingValue(setting).convert(null, List.class, contentClass);
	}

	@Override
	public long getLong(EAccSetting setting) {
		return (Long) get(setting, new Type[] { Long.class });
	}

	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyClass, Type valClass) {
		return (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyClass, valClass);
	}

	public <K, V> Map<K, V> getMapEmptyIfNull(EAccSetting setting, Type keyClass, Type valClass) {
		Map<K, V> temp = (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyClass, valClass);
		if (temp == null) {
			// enum keys need an EnumMap, everything else a HashMap
			String keyType = setting.getType().getTypeParameters()[0].getTypeParameters()[0].getTypeId();
			// Key types whose id starts with "ENUM" get an EnumMap on the key class; all other key
			// types get a HashMap.
			if (keyType.startsWith("ENUM")) {
				Class<? extends Enum> cls = (Class<? extends Enum>) setting.getType().getTypeParameters()[0].getTypeParameters()[0].getTag();
				temp = (Map<K, V>) new EnumMap(cls);
			} else {
				temp = new HashMap<K, V>();
			}
		}
		return temp;
	}

	public EAccSetting getMissingMandatoryField() {
		// Checked in this order, and the first setting whose value is null or empty is returned.
		// If all of them are filled, the method returns null.
		EAccSetting settings[] = { EAccSetting.Nickname, EAccSetting.AccountName,
				EAccSetting.UserName, EAccSetting.Password, EAccSetting.Domain };
		if(getType() == EAccountType.Xmpp) {
			settings = new EAccSetting[] { EAccSetting.Nickname, EAccSetting.AccountName,
					EAccSetting.UserName, EAccSetting.Password, EAccSetting.Domain };
		}


		for (EAccSetting setting : settings) {
			String val = getStr(setting);
			if(val == null || val.equals("")) {
				return setting;
			}
		}
		return null;

	}

	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	public String getRegistrationErrorMessage() {
		return mRegistrationErrorMessage;
	}

	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting) {
		// Lookup order is pending change, then committed value. A setting found in neither throws
		// a RuntimeException after it is logged.
		SimpleSettingValue value = mChanges.get(setting);
		if (value == null) {
			value = mAccSettings.get(setting);
			if (value == null) {
				String errMsg = "Account setting value not defined for: " + setting.getName();
				Log.e("Account", errMsg);
				throw new RuntimeException(errMsg);
			}
		}
		return value;
	}

	public String getSourceAddress() {
		return mSourceAddress;
	}

	@Override
	public String getStr(EAccSetting setting) {
    	return (String) get(setting, new Type[] { String.class });
    }

	public EAccountType getType() {
		return getEnum(EAccSetting.Type, EAccountType.class);
	}

	public String getNickname() {
		return getStr(EAccSetting.Nickname);
	}

	public boolean getSplitSMS() {
		return getBool(EAccSetting.SplitSMS);
	}

	public String getAccountName() {
		return getStr(EAccSetting.AccountName);
	}

	public String getVoiceMailNumber() {
		return getStr(EAccSetting.VMNumber);
	}

	public String getDomain() {
		return getStr(EAccSetting.Domain);
	}

	public boolean getIsSms() {
		return getBool(EAccSetting.IsSMS);
	}

	public boolean getIsIMPresence() {
		return getBool(EAccSetting.IsIMPresence);
	}

	public boolean hasChanges() {
		return !mChanges.isEmpty();
	}

	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}

	public boolean isMatching(Account acc) {
		return isMatching(acc.getType(), acc.getStr(EAccSetting.Domain), acc.getStr(EAccSetting.UserName));
	}

	public boolean isMatching(EAccountType atype, String domain, String user) {
		// Needs the same type and a non-empty domain and user name that equal this account's
		// values, so an empty domain or user never matches.
		return atype == getType() &&
			   !TextUtils.isEmpty(domain) && domain.equals(getStr(EAccSetting.Domain)) &&
			   !TextUtils.isEmpty(user) && user.equals(getStr(EAccSetting.UserName));
	}

	public boolean isRegistered() {
		return mAccountStatus.isRegistered();
	}

	@Override
	public void set(EAccSetting setting, int value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, long value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, Variant value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, SettingValue value) {
		// Only SimpleSettingValue is accepted; any other SettingValue is logged and then thrown as
		// a RuntimeException.
		if (!(value instanceof SimpleSettingValue)) {
			Log.e("Account", "set(EAccSetting setting, SettingValue value) - value must be simple setting value.");
			throw new RuntimeException("set(EAccSetting setting, SettingValue value) - value must be simple setting value.");
		}
		set(setting, (SimpleSettingValue) value);
	}

	public void set(EAccSetting setting, SimpleSettingValue value) {
		if (setting == null) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - setting is null.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - setting is null.");
		}

		if (value == null) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - value is null.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - value is null.");
		}

		// Unlike the Object path, this overload skips the immutable check and the
		// equal-to-committed pruning. It stores the given object without cloning it.
		if (!setting.getType().equals(value.getType())) {
			Log.e("Account", "set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.");
			throw new RuntimeException("set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.");
		}

		mChanges.put(setting, value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value) {
		set(setting, (Object)value);
	}

	@Override
	public <T extends Enum<?>> void set(EAccSetting setting, T value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(EAccSetting setting, String value) {
		set(setting, (Object)value);
	}

	@Override
	public <T> void set(EAccSetting setting, List<T> value) {
		set(setting, (Object) value);
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value) {
		set(setting, (Object) value);
	}

	void setAccountStatus(EAccountStatus accountStatus) {
		set(EAccSetting.Enabled, accountStatus.isEnabled());
		// Enabled is recorded as a pending change, but the status field itself changes at once.
		mAccountStatus = accountStatus;
	}

	public void setActualTransportType(int actualTransportType) {
		this.actualTransportType = actualTransportType;
	}

	public void setId(int accountId) {
		// Writes straight into the committed map, creating the value if it is missing. A pending
		// Id change would still take precedence in getters.
		SimpleSettingValue val = mAccSettings.get(EAccSetting.Id);
    	if (val == null) {
    		val = (SimpleSettingValue) EAccSetting.Id.getType().getInstance();
    		mAccSettings.put(EAccSetting.Id, val);
    	}
    	val.assign(accountId);
    }

	public void setLastSdkAccountStatus(int accountStatus) {
		lastSdkAccountStatus = accountStatus;
	}

	public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> generalSettings) {
		set(EAccSetting.NatTraversalStrategy, strategy);
    	// The strategy is recorded as a pending change before applyStrategy runs on this account.
    	strategy.applyStrategy(this, generalSettings);
    }

	void setNickname(String nickname) {
		// Like setId, this writes straight to the committed value and leaves mChanges untouched.
		SimpleSettingValue val = mAccSettings.get(EAccSetting.Nickname);
    	if (val == null) {
    		val = (SimpleSettingValue) EAccSetting.Nickname.getType().getInstance();
    		mAccSettings.put(EAccSetting.Nickname, val);
    	}
    	val.assign(nickname);
    }

	void setRegistrationErrorCode(int errorCode) {
		mRegistrationErrorCode = errorCode;
	}

	void setRegistrationErrorMessage(String message) {
		mRegistrationErrorMessage = message;
	}

	public void setSourceAddress(String sourceAddress) {
		mSourceAddress = sourceAddress;
	}

	public void setValuesFromMap(Map<EAccSetting, SimpleSettingValue> map) {
		// Each entry goes through the type-checked overload, so a null or mismatched value throws
		// and leaves the earlier entries already applied.
		for (Entry<EAccSetting, SimpleSettingValue> e : map.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}
}
