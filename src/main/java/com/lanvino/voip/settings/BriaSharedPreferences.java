/*
 * Wraps the application's default SharedPreferences and passes each call straight to it; the
 * constructor binds that delegate once. The boolean, float, int, long and String getters behave
 * differently. When the stored value has another type, the platform throws ClassCastException.
 * These getters then log, overwrite the key with the caller's default through a synchronous
 * commit, and return that default, so later reads of that key succeed.
 */
package com.lanvino.voip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class BriaSharedPreferences implements SharedPreferences 
{
	/**
	 * Delegate set only by the constructor; every overridden method reads through it.
	 */
	private SharedPreferences mSharedPreferences;
	
	private static final String LOG_TAG = "BriaSharedPreferences";
	
	@Override
	public boolean contains(String key) 
	{
		return mSharedPreferences.contains(key);
	}

	@Override
	public Editor edit() 
	{
		// Hands out the delegate's own editor, so values written through it get no type check or
		// recovery from this class.
		return mSharedPreferences.edit();
	}

	@Override
	public Map<String, ?> getAll() 
	{
		return mSharedPreferences.getAll();
	}

	@Override
	public boolean getBoolean(String key, boolean defValue) 
	{
		boolean retValue = false;
		
		try
		{
			retValue = mSharedPreferences.getBoolean(key, defValue);
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Unable to cast preference " + key + " to boolean, using defaults");
			// Replacing the mistyped value lets the next read of this key find the requested type.
			// For example, if "k" holds the String "true", getBoolean("k", false) stores false and
			// returns false. The boolean result of commit is ignored, so defValue is returned even
			// if the write fails.
			Editor editor = mSharedPreferences.edit();
			editor.putBoolean(key, defValue).commit();
			retValue = defValue;
		}
		return retValue;
	}

	@Override
	public float getFloat(String key, float defValue) 
	{
		float retValue = 0;
		
		try
		{
			retValue = mSharedPreferences.getFloat(key, defValue);
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Unable to cast preference " + key + " to boolean, using defaults");
			Editor editor =  mSharedPreferences.edit();
			editor.putFloat(key, defValue).commit();
			retValue = defValue;
		}
		
		return retValue;
	}

	@Override
	public int getInt(String key, int defValue) 
	{
		int retValue = 0;
		
		try
		{
			retValue = mSharedPreferences.getInt(key, defValue);
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Unable to cast preference " + key + " to boolean, using defaults");
			Editor editor =  mSharedPreferences.edit();
			editor.putInt(key, defValue).commit();
			retValue = defValue;
		}
		
		return retValue;
	}

	@Override
	public long getLong(String key, long defValue) 
	{
		long retValue = 0;
		
		try
		{
			retValue = mSharedPreferences.getLong(key, defValue);
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Unable to cast preference " + key + " to boolean, using defaults");
			Editor editor =  mSharedPreferences.edit();
			editor.putLong(key, defValue).commit();
			retValue = defValue;
		}
		
		return retValue;
	}

	@Override
	public String getString(String key, String defValue) 
	{
		String retValue = null;
		
		try
		{
			// If the key holds a non-String, the catch stores defValue instead; a null defValue
			// passed to putString acts as remove, so the key is deleted.
			retValue = mSharedPreferences.getString(key, defValue);
		}
		catch (ClassCastException e)
		{
			Log.e(LOG_TAG, "Unable to cast preference " + key + " to boolean, using defaults");
			Editor editor =  mSharedPreferences.edit();
			editor.putString(key, defValue).commit();
			retValue = defValue;
		}
		
		return retValue;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		return mSharedPreferences.getStringSet(key, defValues);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener)
	{
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener)
	{
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public BriaSharedPreferences(Context context)
	{
		// Uses the context's default preferences file, so this object sees the same data as other
		// code that uses PreferenceManager.getDefaultSharedPreferences.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
}
