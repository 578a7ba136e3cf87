/*
 * List preference whose chosen entry label becomes its summary, except for the network traversal
 * strategy key, where a change also drives the STUN, ICE and DNS SRV checkboxes on the same
 * screen. For that key, leaving the "Custom" value first saves the checkbox states to the user
 * strategy setting. Then, while this preference is enabled, the new value decides whether the
 * checkboxes are editable and which stored strategy map fills them, and it sets the summaries of
 * this item and of the strategy screen entry. Settings are read and written through the settings
 * UI controller reached from the hosting activity, and the preference persists nothing itself.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.EnumMap;
import java.util.Map;

/**
 * This is class for List Preference items
 */
public class CustomListPreference extends ListPreference
{
	private static final String LOG_TAG = "CustomListPref";

	public CustomListPreference(Context context)
	{
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setValue(String value)
	{
		// Read before super.setValue replaces it, so the traversal handler can tell which value is
		// being left.
		final String oldValue = getValue();
		super.setValue(value);
		String prefKey = getKey();
		
		if (TextUtils.equals(prefKey,   LocalString.getStr(R.string.NetworkTravStrategy_PrefKey)))
		{
	        // The host must be a PreferenceActivity, because the checkboxes are found through it;
	        // any other context makes this cast throw.
	        final PreferenceActivity prefAct = (PreferenceActivity)this.getContext();
			_setTravStrategyValue(value, oldValue, prefAct);
		}
		else
		{
			// getEntry() is the visible label for the stored value, and it is null when the value
			// matches no entry.
			setSummary(getEntry());
		}
	}
	
	@Override
	public void setValueIndex(int index)
	{
		/*
		 * All values in CustomListPreference are Strings, I guess use of setValueIndex() is an error. 
		 * But if expected then the method setValue(String value) shall be implemented and made the same way
		 * as above for setValue(String value)
		 */
		Log.e(LOG_TAG, "unexpected call to set value of ListPrerence, this f-on should be implemented in the same way as CustomListPreference::setValue(String value)");
		// Logs the calling stack frames at depths 0 to 7 and then applies the index anyway.
		for( int i=0; i<8; i++ )
			Log.w(LOG_TAG, Utils.getCallerStackStr(i));
		
		super.setValueIndex(index);
		setSummary(getEntry());
	}
	
	private void _setTravStrategyValue(String value, final String oldValue, final PreferenceActivity prefAct)
	{
		Log.d(LOG_TAG, "value: " + value );
	
		// A null value is handled as "Server".
		if( value == null )
			value = "Server";

		// The same context is also cast to SettingsActivityBase, so the host must be both types; a
		// null context casts to null and is caught by the check below.
		SettingsActivityBase settingsAct = (SettingsActivityBase)getContext();
		if( settingsAct == null )
		{
			Log.e(LOG_TAG, "_setTravStrategyValue - settings activity is null.");
		}
		else
		{
			ISettingsUiCtrlActions settings = settingsAct.getUIController().getSettingsUICBase().getUICtrlEvents();
			if( settings == null )
			{
				Log.e(LOG_TAG, "_setTravStrategyValue - can not get settings ui controller.");
			}
			else
			{
				// findPreference returns null for keys that are not on this screen, and the _s
				// helpers skip null checkboxes, so a missing one is simply left out.
				final CheckBoxPreference stunCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.Stun_PrefKey));
				final CheckBoxPreference stun3gCheckBox =(CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
				final CheckBoxPreference iceCheckBox =(CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.ICE_PrefKey));
				final CheckBoxPreference ice3gCheckBox =(CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.ICE3G_PrefKey));
				final CheckBoxPreference dnsSrvCheckBox =(CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));

				if( oldValue != null )
				{
					// Only switching away from "Custom" snapshots the checkboxes: for Custom to
					// Server, the current STUN, ICE and DNS ticks are stored under
					// TravStrategyUser before the server values below replace them.
					if( oldValue.equals("Custom"))
					{
						Log.d(LOG_TAG,"Update ESetting.TravStrategyUser");
				    	//Store custom values
						Map<ETravStrategyElem, Boolean> travStrategyUserMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
						// Checkboxes absent from this screen keep their previously stored values.
						Map<ETravStrategyElem, Boolean> storedUserMap = settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
						if( storedUserMap != null )
							travStrategyUserMap.putAll(storedUserMap);
						_sPutChecked(travStrategyUserMap, ETravStrategyElem.Stun, stunCheckBox);
						_sPutChecked(travStrategyUserMap, ETravStrategyElem.Stun3G, stun3gCheckBox);
						_sPutChecked(travStrategyUserMap, ETravStrategyElem.Ice, iceCheckBox);
						_sPutChecked(travStrategyUserMap, ETravStrategyElem.Ice3G, ice3gCheckBox);
						_sPutChecked(travStrategyUserMap, ETravStrategyElem.Dns, dnsSrvCheckBox);
						settings.set(ESetting.TravStrategyUser, travStrategyUserMap);
					}
				}

				// While this preference is disabled nothing below runs, so the checkboxes keep
				// their enabled and checked states.
				if ( isEnabled() )
				{
					// Update Travesal entries fields with the selected strategy values
					Map<ETravStrategyElem, Boolean> travStratValues = null;
					// "Custom" and "User" make the checkboxes editable and show the user map,
					// while "Mixed" or "Default", "Application" and "Server" lock them and show
					// their own stored maps.
					if( value.equals("Custom") || (value.equals("User")) )
					{
				        _sEnablePref(stunCheckBox , true);
						_sEnablePref(stun3gCheckBox , true);
				        _sEnablePref(iceCheckBox , true);
						_sEnablePref(ice3gCheckBox , true);
						_sEnablePref(dnsSrvCheckBox , true);
						setSummary(R.string.tTraversalEntriesUserSpecified);
						prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesUserSpecified);
						travStratValues = settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
					}
					else if( value.equals("Mixed") || (value.equals("Default")) )
					{
				        _sEnablePref(stunCheckBox , false);
						_sEnablePref(stun3gCheckBox , false);
				        _sEnablePref(iceCheckBox , false);
						_sEnablePref(ice3gCheckBox , false);
						_sEnablePref(dnsSrvCheckBox , false);
				        travStratValues = settings.getMap(ESetting.TravStrategyDefault, ETravStrategyElem.class, Boolean.class);
				        setSummary(R.string.tTraversalEntriesDefault);
				        prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesDefault);
					}
					else if( value.equals("Application") )
					{
				        _sEnablePref(stunCheckBox , false);
						_sEnablePref(stun3gCheckBox , false);
				        _sEnablePref(iceCheckBox , false);
						_sEnablePref(ice3gCheckBox , false);
						_sEnablePref(dnsSrvCheckBox , false);
				        travStratValues = settings.getMap(ESetting.TravStrategyApp, ETravStrategyElem.class, Boolean.class);
				        setSummary(R.string.tTraversalEntriesApplicationManaged);
						prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesApplicationManaged);
					}
					else if( value.equals("Server") )
					{
				        _sEnablePref(stunCheckBox , false);
						_sEnablePref(stun3gCheckBox , false);
				        _sEnablePref(iceCheckBox , false);
						_sEnablePref(ice3gCheckBox , false);
						_sEnablePref(dnsSrvCheckBox , false);
				        travStratValues = settings.getMap(ESetting.TravStrategyServer, ETravStrategyElem.class, Boolean.class);
				        setSummary(R.string.tTraversalEntriesServerManaged);
				        prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesServerManaged);
					}
					else
					{
				        _sEnablePref(stunCheckBox , false);
						_sEnablePref(stun3gCheckBox , false);
				        _sEnablePref(iceCheckBox , false);
						_sEnablePref(ice3gCheckBox , false);
						_sEnablePref(dnsSrvCheckBox , false);
					}
					
					// Each checkbox takes the flag for its element from the selected map.
					_sSetChecked(stunCheckBox, 	  travStratValues.get(ETravStrategyElem.Stun));
					_sSetChecked(stun3gCheckBox,  travStratValues.get(ETravStrategyElem.Stun3G));
					_sSetChecked(iceCheckBox,     travStratValues.get(ETravStrategyElem.Ice));
					_sSetChecked(ice3gCheckBox,   travStratValues.get(ETravStrategyElem.Ice3G));
					_sSetChecked(dnsSrvCheckBox,  travStratValues.get(ETravStrategyElem.Dns));
				}
				
				// Redraws the visible rows so the new enabled, checked and summary states appear
				// at once.
				prefAct.getListView().invalidateViews();
			}
		}		
	}
	
	/**
	 * Null-tolerant helpers for the findPreference results above.
	 */
	private static void _sEnablePref(Preference pref, boolean bEnabled)
	{
		if( pref != null )
		{
			pref.setEnabled(bEnabled);
		}
	}
	
	private static void _sPutChecked(Map<ETravStrategyElem, Boolean> map, ETravStrategyElem elem, CheckBoxPreference checkBoxPref)
	{
		if( checkBoxPref != null )
		{
			map.put(elem, checkBoxPref.isChecked());
		}
	}

	private static void _sSetChecked(CheckBoxPreference checkBoxPref, boolean bChecked)
	{
		if( checkBoxPref != null )
		{
			checkBoxPref.setChecked(bChecked);
		}
	}

    @Override
    protected boolean shouldPersist()
    {
        // The framework will not write the selected value to shared preferences; setValue still
        // updates it in memory.
        return false;
    }
}
