package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps the raw strings of each setting, as a JSON array under the setting's name, in the private
 * preferences file "name" (the global user "") or "name_user". Writes collect until flush.
 */
public class SharedPreferencesSettingsPersister
{
	private static final String TAG = "SettingsPersister";
	/** Present in a user's file once anything was flushed to it. */
	private static final String USER_MARK = "__user";

	private final String mName;
	private String mUser;
	private SharedPreferences.Editor mEditor;

	public SharedPreferencesSettingsPersister(String name, String user)
	{
		mName = name;
		mUser = user == null ? "" : user;
	}

	private SharedPreferences prefs(String user)
	{
		String file = TextUtils.isEmpty(user) ? mName : mName + "_" + user;
		return Utils.getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public synchronized String getUser()
	{
		return mUser;
	}

	/** Stores pending writes for the previous user, then reads and writes for user. */
	public synchronized void setUser(String user)
	{
		flush();
		mUser = user == null ? "" : user;
	}

	public boolean userExists(String user)
	{
		return !TextUtils.isEmpty(user) && prefs(user).contains(USER_MARK);
	}

	public synchronized boolean isPersisted(ESetting setting)
	{
		return prefs(mUser).contains(setting.getName());
	}

	/** The stored strings; empty when nothing is stored. */
	public synchronized ArrayList<String> readRaw(ESetting setting)
	{
		ArrayList<String> raw = new ArrayList<String>();
		String json = prefs(mUser).getString(setting.getName(), null);
		if (json == null)
			return raw;
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				raw.add(array.getString(i));
		} catch (JSONException e) {
			Log.e(TAG, "Stored value of " + setting.getName() + " unreadable: " + e);
		}
		return raw;
	}

	public synchronized void writeRaw(ESetting setting, String[] rawValues)
	{
		if (mEditor == null)
			mEditor = prefs(mUser).edit();
		JSONArray array = new JSONArray();
		for (String value : rawValues)
			array.put(value);
		mEditor.putString(setting.getName(), array.toString());
	}

	/** The stored value, or the setting's default when nothing is stored. */
	public synchronized SettingValue readSettingValue(ESetting setting)
	{
		SettingValue value = setting.getType().getInstance();
		if (isPersisted(setting)) {
			ArrayList<String> raw = readRaw(setting);
			value.deserialize(raw.toArray(new String[raw.size()]));
		} else {
			value.assign(setting.getHardcodedDefaultValue());
		}
		return value;
	}

	public synchronized void writeSettingValue(ESetting setting, SettingValue value)
	{
		writeRaw(setting, value.serialize());
	}

	public synchronized void flush()
	{
		if (mEditor != null) {
			mEditor.putBoolean(USER_MARK, true);
			mEditor.apply();
			mEditor = null;
		}
	}
}
