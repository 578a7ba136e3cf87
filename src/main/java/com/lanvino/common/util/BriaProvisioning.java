/*
 * Loads provisioning settings into the app's default SharedPreferences, either from a bundled
 * asset file or from the body of an HTTP POST reply, and records in a boolean preference that
 * provisioning has been applied. Callers can check fileExists and isApplied before calling
 * applyFromFile, or call applyFromServer with credentials. Both apply methods report failure by
 * returning false instead of throwing. The two sources use different formats: the asset has "key =
 * value" lines naming string resources, while the server reply has bracketed sections with quoted
 * values stored under a fixed key prefix.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BriaProvisioning
{
	private static final String LOG_TAG = "Provisioning";
	private static final String mStateFileName = "provisioning.set";
	private static final String mIniFileName = "provisioning.ini";
	/**
	 * The spaces are part of the separator, so "a = b" gives key "a" and value "b", while "a=b"
	 * has no separator and is skipped.
	 */
	private static final String mIniFileDelimStr = " = ";
	private static final String mIsAppliedPrefKey = "ProvisioningApplied_PrefKey";
	private static final String mProvisionPrefixKey = "Provision_";
	
	/**
	 * Called only after the settings themselves were committed, so the flag is never set for
	 * settings that were not saved.
	 */
	private static void setAppliedState(Context context, boolean newState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(mIsAppliedPrefKey, newState);
		editor.commit();
	}
	public static boolean isApplied(Context context)
	{
		Log.d(LOG_TAG, "BriaProvisioning.isApplied() called, context = " + context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads as false when the flag was never written.
		return settings.getBoolean(mIsAppliedPrefKey, false);
	}
	public static boolean fileExists(Context context)
	{
		Log.d(LOG_TAG, "BriaProvisioning.fileExists() called, context = " + context);
		boolean result = false;
		
		try
		{
			// Only the top level of the assets is searched, and an error while listing them counts
			// as no file.
			for (String s : context.getAssets().list(""))
			{
				if (s.equals(mIniFileName))
				{
					result = true;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			result = false;
		}
		
		return result;
	}
	public static boolean applyFromFile(Context context)
	{
		Log.d(LOG_TAG, "BriaProvisioning.applyFromFile() called, context = " + context);
		boolean result;
		
		BufferedReader iniReader;
		try
		{
			InputStream iniStream = context.getAssets().open(mIniFileName, AssetManager.ACCESS_BUFFER);
			iniReader = new BufferedReader(new InputStreamReader(iniStream));
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unable to open provisioning file for reading", ex);
			return false;
		}
		
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor settingsEditor = settings.edit();
			String allStr;
			while ((allStr = iniReader.readLine()) != null)
			{
				allStr = allStr.trim();
				// After trimming, blank lines and lines starting with '#' are treated as comments.
				if (allStr.length() == 0 || allStr.charAt(0) == '#')
					continue;
				
				int pos = allStr.indexOf(mIniFileDelimStr);
				if (pos == -1)
					continue;
				
				String prefKey   = allStr.substring(0, pos).trim();
				String prefValue = allStr.substring(pos + (mIniFileDelimStr.length())).trim();
				
				
				// Keys not ending in "_PrefKey" are skipped without error.
				if (prefKey.length() == 0 || !prefKey.endsWith("_PrefKey"))
					continue;
				
				// The check ignores case and covers both spellings, so any such key in the file is
				// never written.
				if (prefKey.toLowerCase().contains("license") || prefKey.toLowerCase().contains("licence"))
					continue; //don't set ~*licence*~ keys
				
				// The ini key is the name of a string resource, and the preference is stored under
				// that string's value. A missing resource throws into the catch below, so nothing
				// from the file is committed and the applied flag stays unset.
				int resourceID = context.getResources().getIdentifier(prefKey, "string", context.getPackageName());
				if (resourceID == 0)
				{
					throw new RuntimeException("Could not find string resource, name = " + prefKey);					
				}
				
				prefKey = context.getString(resourceID);				
				settingsEditor.putString(prefKey, prefValue);				
			}
			iniReader.close();
			
			settingsEditor.commit();
			setAppliedState(context, true);			
			result = true;
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unable to apply provisioning from file", ex);
			result = false;
		}
		finally
		{
			try { iniReader.close(); } catch (Exception ex) {}
		}
		
		return result;
	}
	public static boolean applyFromServer(Context context, String url, String user, String password)
	{
		Log.d(LOG_TAG, "BriaProvisioning.applyFromServer() called, context = " + context + ", url = " + url);
		
		HttpClient httpClient = new DefaultHttpClient();
		InputStream iniStream;
		int serverStatusCode;
		
		try
		{
			HttpPost httpPost = new HttpPost(url);
			List <NameValuePair> formParams = new ArrayList<NameValuePair>(2);
			formParams.add(new BasicNameValuePair("Username", user));
			formParams.add(new BasicNameValuePair("Password", password));
			// The credentials go in the request body as the form fields "Username" and "Password",
			// encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
			
			HttpResponse response = httpClient.execute(httpPost);
			iniStream = response.getEntity().getContent();
			serverStatusCode = response.getStatusLine().getStatusCode();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Error performing HTTP post request", ex);
			return false;
		}
		
		// Any status other than 200 counts as failure; the stream is closed and the client's
		// connections released before returning.
		if (serverStatusCode != 200)
		{
			Log.e(LOG_TAG, "Unable to retrieve provisioning data, server status code = " + serverStatusCode);
			try { iniStream.close(); } catch (Exception ex) {}
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		
		boolean result;
		
		try
		{
			// Only succeeds once at least one setting has been received
			result = false;
			// These flags track which bracketed section the current line is in; an unknown header
			// clears both, so the lines under it are ignored.
			boolean isInDataSection = false;
			boolean isInSettingsSection = false;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor settingsEditor = settings.edit();
			BufferedReader iniReader = new BufferedReader(new InputStreamReader(iniStream), 8192);
			String allStr;
			while ((allStr = iniReader.readLine()) != null)
			{
				if (allStr.length() == 0)
					continue;
				
				// Headers must match exactly, with no surrounding whitespace.
				if (allStr.startsWith("["))
				{
					if (allStr.equals("[Data]"))
					{
						isInDataSection = true;
						isInSettingsSection = false;
					}
					else if (allStr.equals("[Settings]"))
					{
						isInDataSection = false;
						isInSettingsSection = true;
					}
					else
					{
						isInDataSection = false;
						isInSettingsSection = false;
					}
					
					continue;
				}
				
				// Only lines ending in a double quote are parsed, with the value taken after the
				// first =" and its closing quote removed.
				if (!allStr.endsWith("\""))
					continue;
				
				int pos = allStr.indexOf("=\"");
				if (pos == -1)
					continue;
				
				String prefKey   = allStr.substring(0, pos).trim();
				String prefValue = allStr.substring(pos + 2).trim();
				
				// A line such as a=" leaves an empty value, so there is no quote to strip.
				if (prefValue.length() != 0)
					prefValue = prefValue.substring(0, prefValue.length() - 1);
				
				if (!isInDataSection)
				{
					if (isInSettingsSection)
					{
						// For example, Account:User="bob" in [Settings] is stored as
						// "Provision_Account_User" with the value "bob".
						prefKey = prefKey.replace(':','_');
						settingsEditor.putString(mProvisionPrefixKey + prefKey, prefValue);
						result = true;
					}
				}
				else if (prefKey.equals("Success"))
				{
					// A Success value other than "1" ends reading and clears result, so settings
					// read before it are also discarded.
					if (!prefValue.equals("1"))
					{
						Log.e(LOG_TAG, "Unable to get provisioning data from server");
						result = false;
						break;
					}
				}
			}
			iniReader.close();
			
			// Nothing is committed unless at least one setting was read and no failed Success line
			// was seen.
			if (result)
			{
				settingsEditor.commit();
				setAppliedState(context, true);
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Unable to apply provisioning from server", ex);
			result = false;
		}
		
		// Reached after both a completed parse and a caught exception, so the connections are
		// released either way.
		httpClient.getConnectionManager().shutdown();
		
		return result;
	}
}
