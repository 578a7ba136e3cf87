/*
 * Reads a DMS provisioning response of key=value lines into a shared ProvisioningData. The Success
 * key sets the login result, keys starting with xsi become application settings, and keys starting
 * with proxies become both application settings and entries of one account. Each value is turned
 * into a typed setting through the type that the ProvisioningMap lookup returns. Keys the map does
 * not know, and values that fail to convert, are skipped with only a log line.
 */
package com.lanvino.common.controller.provisioning.dms;

import android.util.Log;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

public class ProvisioningDmsParser
{
	private final static String			LOG_TAG							= "ProvisioningDmsParser";

	/**
	 * Owned by the caller; parse adds to its login response, app data and account list rather than
	 * replacing them.
	 */
	private ProvisioningData			provisioningData				= null;
	/**
	 * Created on the first recognised proxies key and reused afterwards, including in later parse
	 * calls on this instance, so every account setting lands in the same account.
	 */
	private ProvisioningData.AccountData currentAccount					= null;
	private ProvisioningMap				provisioningMap;
	private ISettingsCtrlActions 		settingsCtrl;

	public ProvisioningDmsParser(ProvisioningMap provisioningMap, ProvisioningData provisioningData, ISettingsCtrlActions settingsCtrl) 
	{
		this.provisioningMap = provisioningMap;
		this.provisioningData = provisioningData;
		this.settingsCtrl = settingsCtrl;
	}

	public void parse( String responseData ) 
	{
		// The optional carriage return lets both LF and CRLF responses split cleanly.
		String [] responseDataLines = responseData.split("\\r?\\n");
		for(String line : responseDataLines)
        {
			
			// The limit -1 keeps trailing empty parts, so "a=" gives two parts with an empty value
			// and is dropped by the check below. "a=b=c" gives three parts and is also dropped,
			// and a line without '=' gives one part.
			String [] responseDataLineSplitted = line.split("=", -1);
			if(responseDataLineSplitted.length == 2 && !responseDataLineSplitted[1].isEmpty())
			{
				String key = responseDataLineSplitted[0];
				String value = responseDataLineSplitted[1];
				
				if (key.equals("Success"))
				{
					// Any value other than exactly "1" counts as failure, e.g. "true" sets false.
					provisioningData.getLoginResponse().success = value.equals("1");
				} 
				else if (key.startsWith("xsi"))
				{
					ESetting  setting = provisioningMap.getSetting(responseDataLineSplitted[0]);
					if ( setting != null )
					{
						try
						{
							// The setting's type supplies a fresh value object; encrypted strings
							// take the raw text through assign instead of deserializeSimple.
							SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
							if (settingVal instanceof SettingEncryptedString){
								settingVal.assign(value);
							}else{
								settingVal.deserializeSimple(value);	
							}
							// App data is keyed by the raw key, so a repeated key keeps its last
							// value.
							provisioningData.getAppData().put( key, provisioningData.new Data(key, settingVal) );
							Log.d( LOG_TAG, "Parsing DMS setting provisioning: " + key );
						}
						catch ( Exception e )
						{
							Log.e( LOG_TAG, "Invalid value for setting \"" + setting.getName() + "\"." );
							continue;
						}
					}	
				}
				else if (key.startsWith("proxies"))
				{
					EAccSetting  setting = provisioningMap.getAccSetting(responseDataLineSplitted[0]);
					if ( setting != null )
					{
						if ( currentAccount == null )
						{
							currentAccount = provisioningData.new AccountData();
							provisioningData.getAccounts().add( currentAccount );
						}
						try
						{
							SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
							if (settingVal instanceof SettingEncryptedString){
								settingVal.assign(value);
							}else{							
								settingVal.deserializeSimple(value);
							}
							// Account keys are stored twice: in the app data map, and in the
							// current account's list, which keeps duplicates.
							provisioningData.getAppData().put( key, provisioningData.new Data(key, settingVal) );
							currentAccount.data.add(provisioningData.new Data(key, settingVal));
							Log.d( LOG_TAG, "Parsing DMS account setting provisioning: " + key );
						}
						catch ( Exception e )
						{
							Log.e( LOG_TAG, "Invalid value for account setting \"" + setting.getName() + "\"." );
							continue;
						}
					}
				}
			}
        }
	}

	
}
