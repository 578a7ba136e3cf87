/*
 * Holds the account list in memory, loads it from SharedPreferences when constructed, and writes
 * the whole list back after each add, update, removal or primary change. Ids are stored as
 * comma-separated text under "ids", each account's settings as a JSON string under the "acc_" key
 * plus its id, and the chosen primary id under "primary". Every non-private method synchronizes on
 * this instance and returns either a list copy or an AccountsChangeInfo. That info lists what was
 * added, updated or removed and whether the effective primary account changed. reloadAccounts()
 * rereads storage and maps it back onto the Account instances callers already hold.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the accounts and the primary account, and stores them in the "accounts" preferences: one
 * JSON object per account (setting name to text value) and the primary account's id. Every change
 * reports what it changed in an AccountsChangeInfo; the primary account is the chosen one while it
 * is enabled, else the first enabled account, else the first account.
 */
class AccountsPersister {
	private static final String LOG_TAG = "AccountsPersister";
	private static final String PREFS = "accounts";
	private static final String KEY_IDS = "ids";
	private static final String KEY_PRIMARY = "primary";
	/**
	 * Prefixed to the id, so account 3 is stored under "acc_3".
	 */
	private static final String KEY_ACCOUNT = "acc_";

	private final ISettingsCtrlActions mSettings;
	private final List<Account> mAccounts = new ArrayList<Account>();
	/**
	 * The stored choice, with -1 meaning none; getPrimaryAccount() may return another account when
	 * this one is missing or disabled.
	 */
	private int mPrimaryId = -1;

	AccountsPersister(ISettingsCtrlActions settings) {
		mSettings = settings;
		load();
	}

	private SharedPreferences prefs() {
		return Utils.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Clears the list first, so a second call replaces it instead of appending; also overwrites
	 * mPrimaryId. An entry whose JSON cannot be parsed is logged and skipped, and an id with no
	 * "acc_" entry reads as "{}" and yields an account with no stored settings.
	 */
	private synchronized void load() {
		mAccounts.clear();
		SharedPreferences prefs = prefs();
		mPrimaryId = prefs.getInt(KEY_PRIMARY, -1);
		// An empty "ids" string splits into one empty piece, which is skipped, so nothing loads;
		// "1,,3" loads ids 1 and 3.
		for (String id : prefs.getString(KEY_IDS, "").split(",")) {
			if (TextUtils.isEmpty(id))
				continue;
			try {
				JSONObject json = new JSONObject(prefs.getString(KEY_ACCOUNT + id, "{}"));
				Map<EAccSetting, SimpleSettingValue> values = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
				for (EAccSetting setting : EAccSetting.values()) {
					if (json.has(setting.getName())) {
						// Each setting's type supplies a fresh value object, which parses the
						// stored text through assign(); settings absent from the JSON get no entry
						// in the map.
						SimpleSettingValue value = (SimpleSettingValue) setting.getType().getInstance();
						value.assign(json.getString(setting.getName()));
						values.put(setting, value);
					}
				}
				Account account = new Account(values);
				account.setId(Integer.parseInt(id));
				mAccounts.add(account);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "account " + id + " not readable: " + e);
			}
		}
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method, so it always runs under the
	 * instance lock. It rewrites every remaining account plus the id list and the primary id, and
	 * apply() commits asynchronously. It never deletes the keys of removed ids.
	 */
	private void save() {
		SharedPreferences.Editor editor = prefs().edit();
		StringBuilder ids = new StringBuilder();
		for (Account account : mAccounts) {
			JSONObject json = new JSONObject();
			for (EAccSetting setting : EAccSetting.values()) {
				try {
					String value = account.getStr(setting);
					// Null values are left out of the JSON, so after load() those settings are
					// absent, not null.
					if (value != null)
						json.put(setting.getName(), value);
				} catch (Exception e) {
					Log.w(LOG_TAG, "setting " + setting.getName() + " not stored: " + e);
				}
			}
			// Joins ids with commas: accounts 1 and 4 give "1,4".
			if (ids.length() > 0)
				ids.append(',');
			ids.append(account.getId());
			editor.putString(KEY_ACCOUNT + account.getId(), json.toString());
		}
		editor.putString(KEY_IDS, ids.toString());
		editor.putInt(KEY_PRIMARY, mPrimaryId);
		editor.apply();
	}

	synchronized List<Account> getAccounts() {
		// A copy of the list, so callers can iterate while accounts change; the Account objects
		// themselves are shared.
		return new ArrayList<Account>(mAccounts);
	}

	synchronized List<Account> getAccounts(IAccountsFilter filter) {
		List<Account> result = new ArrayList<Account>();
		for (Account account : mAccounts) {
			// A null filter passes every account.
			if (filter == null || filter.pass(account))
				result.add(account);
		}
		return result;
	}

	synchronized List<Account> getAccounts(final EAccountType... types) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account account) {
				// With no types given, no account passes.
				return Arrays.asList(types).contains(account.getType());
			}
		});
	}

	synchronized Account getAccount(int id) {
		for (Account account : mAccounts) {
			if (account.getId() == id)
				return account;
		}
		return null;
	}

	/**
	 * The first account the filter passes, or null.
	 */
	synchronized Account getAccount(IAccountsFilter filter) {
		for (Account account : mAccounts) {
			if (filter.pass(account))
				return account;
		}
		return null;
	}

	synchronized Account getAccount(String nickname) {
		for (Account account : mAccounts) {
			// TextUtils.equals counts two nulls as equal, so a null nickname matches an account
			// whose nickname is null.
			if (TextUtils.equals(account.getStr(EAccSetting.Nickname), nickname))
				return account;
		}
		return null;
	}

	/**
	 * With account 1 disabled and account 2 enabled, choosing 1 returns 2. With both disabled, it
	 * returns the chosen 1. With none chosen and all disabled, it returns the first account, and
	 * with no accounts it returns null.
	 */
	synchronized Account getPrimaryAccount() {
		Account chosen = getAccount(mPrimaryId);
		if (chosen != null && chosen.isEnabled())
			return chosen;
		for (Account account : mAccounts) {
			if (account.isEnabled())
				return account;
		}
		return chosen != null ? chosen : mAccounts.isEmpty() ? null : mAccounts.get(0);
	}

	/**
	 * False when the account is unknown or already the chosen primary one.
	 */
	synchronized boolean setPrimaryAccount(Account account) {
		// Matches by id only. An id that is unknown or already chosen returns false without
		// saving.
		if (account == null || getAccount(account.getId()) == null || account.getId() == mPrimaryId)
			return false;
		Account before = getPrimaryAccount();
		mPrimaryId = account.getId();
		save();
		// Compares the effective primary by reference. With 1 enabled and chosen and 2 disabled,
		// choosing 2 still yields 1, so this returns false even though the new choice is saved.
		return before != getPrimaryAccount();
	}

	/**
	 * Returns -1 when there are no accounts, so "none" compares equal before and after.
	 */
	private int primaryId() {
		Account primary = getPrimaryAccount();
		return primary == null ? -1 : primary.getId();
	}

	/**
	 * Adds an account made from the template, with a new id. Fails with DuplicateNickname when the
	 * nickname is taken and MaxAccountsReached when the list is full.
	 */
	synchronized AccountsChangeInfo addAccount(AccTemplate template) {
		AccountsChangeInfo info = new AccountsChangeInfo();
		// A MaxAccounts of zero or less means no limit; with a limit of 3 and 3 accounts, the add
		// fails before the template is used.
		int max = mSettings.getInt(ESetting.MaxAccounts);
		if (max > 0 && mAccounts.size() >= max) {
			info.result = EAccountResult.MaxAccountsReached;
			return info;
		}
		Account account = new Account(template);
		String nickname = account.getStr(EAccSetting.Nickname);
		if (TextUtils.isEmpty(nickname)) {
			// Builds the fallback nickname from user name and domain, e.g. "user" and "host" give
			// "user@host"; a null part becomes the text "null".
			nickname = account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain);
			account.set(EAccSetting.Nickname, nickname);
			account.applyChanges();
		}
		if (getAccount(nickname) != null) {
			info.result = EAccountResult.DuplicateNickname;
			return info;
		}
		// The new id is one above the highest current id, 1 for an empty list. With ids 1 and 5
		// the next is 6; after 5 is removed the next is 2.
		int id = 0;
		for (Account a : mAccounts)
			id = Math.max(id, a.getId());
		account.setId(id + 1);
		// Taken before the add, so the info can report whether the new account became the
		// effective primary.
		int primaryBefore = primaryId();
		mAccounts.add(account);
		// When nothing is chosen yet, the new account becomes the chosen primary.
		if (mPrimaryId == -1)
			mPrimaryId = account.getId();
		save();
		info.addedAccounts.add(account);
		info.primaryAccountChanged = primaryBefore != primaryId();
		return info;
	}

	/**
	 * Commits the account's pending changes and stores it; the account counts as updated when it
	 * is a known account.
	 */
	synchronized AccountsChangeInfo updateAccount(Account account) {
		AccountsChangeInfo info = new AccountsChangeInfo();
		// Looked up by id, since the caller may pass a different instance than the stored one.
		Account stored = getAccount(account.getId());
		if (stored == null) {
			info.result = EAccountResult.NotFound;
			return info;
		}
		int primaryBefore = primaryId();
		// Commits the caller's pending changes first, so the committed settings are the ones
		// copied below.
		account.applyChanges();
		// When the caller passed a copy, its settings and status are moved onto the stored
		// instance so existing holders see them; the info always names the stored instance.
		if (stored != account) {
			stored.setValuesFromMap(account.getAccountSettings());
			stored.setAccountStatus(account.getAccountStatus());
			stored.applyChanges();
		}
		save();
		info.updatedAccounts.add(stored);
		info.primaryAccountChanged = primaryBefore != primaryId();
		return info;
	}

	synchronized AccountsChangeInfo removeAccount(Account account) {
		AccountsChangeInfo info = new AccountsChangeInfo();
		Account stored = getAccount(account.getId());
		if (stored == null) {
			info.result = EAccountResult.NotFound;
			return info;
		}
		int primaryBefore = primaryId();
		mAccounts.remove(stored);
		// save() only writes keys of remaining accounts, so the removed account's "acc_" entry has
		// to be deleted here.
		prefs().edit().remove(KEY_ACCOUNT + stored.getId()).apply();
		// Clearing the choice lets getPrimaryAccount() fall back to the first enabled account.
		if (mPrimaryId == stored.getId())
			mPrimaryId = -1;
		save();
		info.removedAccounts.add(stored);
		info.primaryAccountChanged = primaryBefore != primaryId();
		return info;
	}

	/**
	 * Reads the stored accounts again; accounts whose settings differ count as updated, others as
	 * added or removed. Known accounts keep their instance and status.
	 */
	synchronized AccountsChangeInfo reloadAccounts() {
		AccountsChangeInfo info = new AccountsChangeInfo();
		// Taken before load(), which replaces both the list and mPrimaryId.
		int primaryBefore = primaryId();
		List<Account> old = new ArrayList<Account>(mAccounts);
		// load() fills the list with new instances; the loop below puts the old instances back for
		// ids that already existed.
		load();
		List<Account> reloaded = new ArrayList<Account>(mAccounts);
		mAccounts.clear();
		for (Account account : reloaded) {
			Account known = null;
			for (Account o : old) {
				if (o.getId() == account.getId())
					known = o;
			}
			if (known == null) {
				mAccounts.add(account);
				info.addedAccounts.add(account);
			} else {
				old.remove(known);
				// Only the settings maps are compared; load() restores no status, so a known
				// account keeps its status, and an unchanged one is kept without being reported.
				if (!known.getAccountSettings().equals(account.getAccountSettings())) {
					known.setValuesFromMap(account.getAccountSettings());
					known.applyChanges();
					info.updatedAccounts.add(known);
				}
				mAccounts.add(known);
			}
		}
		// Old accounts whose ids are no longer stored are reported as removed.
		info.removedAccounts.addAll(old);
		info.primaryAccountChanged = primaryBefore != primaryId();
		return info;
	}
}
