/*
 * Base PreferenceActivity that connects a settings screen to a service-held UI controller and
 * keeps the preference tree in step with stored settings. As a top-level activity, onCreate starts
 * and binds the service; the connection callback stores the controller, and onConnected then
 * fetches the settings actions, applies the subclass's visibility map, attaches the status-bar and
 * settings observers, and loads values into the widgets. Subclasses supply the preference tree,
 * the visibility map and typed getters and setters keyed by a setting tag; widget values are
 * written back on onStop, unless turned off for that stop, and on onDestroy when that flag is set.
 * A map from each preference key to its parent group's key, built once in onCreate, lets any
 * preference be removed from its group. Urgent status messages raise a single non-cancelable
 * dialog, which onResume brings to the front again.
 */
package com.lanvino.voip.ui;
import com.lanvino.voip.ui.settings.preferences.core.CustomRingtonePreference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.BriaTabActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base Activity for settings screens.
 * 
 * This abstract class contains UIController-related stuff and PreferenceGroup/ Preference-related stuff 
 */
public abstract class SettingsActivityBase 
	extends PreferenceActivity
	implements IStBarUICtrlObserver, ISettingsUiObserver, Preference.OnPreferenceClickListener

{
	/**
	 * Only the service connection below sets this; in a child activity it stays null, and
	 * getUIController reads the parent tab activity's controller instead.
	 */
	protected IUIController mUiController;
	/**
	 * Null until onConnected runs; the visibility pass and the value load and save walks all look
	 * up gui keys through it, so they need the connection first.
	 */
	protected ISettingsUiCtrlActions mSettingsUiCtrl;
	
	private static final String LOG_TAG = "SettingsActivityBase";
	
	/**
	 * Optional send-log helper, reset to null in onCreate and set through setBriaSendLog; onResume
	 * shows its result when no dialog is up.
	 */
	private BriaSendLog mBSL;
	
	/**
	 * Key of each preference mapped to the key of the group that directly holds it, filled from
	 * the whole tree before anything is hidden; hidePreference uses it to find the group to remove
	 * from.
	 */
	private HashMap<String, String> mPrefGroupMap = null;
	
	/**
	 * Embedded as a child, the controller comes from the parent tab activity; otherwise it is the
	 * one stored on connection; null is logged but still returned.
	 */
	public final IUIController getUIController()
	{
		IUIController controller;

		if( this.isChild() )
		{
			 // The generic cast is unchecked; a parent that is not that tab activity type fails
			 // with ClassCastException.
			 @SuppressWarnings("unchecked")
			BriaTabActivity<BriaVoipService, IUIController> parentBriaTabActivity = (BriaTabActivity<BriaVoipService, IUIController>) this.getParent();
			controller = parentBriaTabActivity.getUIController();
		}
		else
		{
			controller = this.mUiController;
		}
		
		if( controller == null )
		{
			Log.e( "getController()", "controller is not initialized !");
		}
		
		return controller;
	}
	
	private ServiceConnection mServiceConn = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			@SuppressWarnings("unchecked")
			BriaService<IUIController> briaService = 
				((BriaService.ServiceBinder)service).getService();
			// Stored before onConnected is called because onConnected reads the field, not its
			// argument.
			mUiController = briaService.getUiController();
			onConnected( mUiController );
		}
		public void onServiceDisconnected( ComponentName className )
		{
			onDisconnected();
		}
	};
	
	/**
	 * Hook called after successfully binding to the service.
	 */
	protected void onConnected( IUIController uiCtrl )
	{
		// Must come first: updateVisibilities and updateValues resolve gui keys through the
		// settings actions.
		mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		Map<IGuiKey, EGuiVisibility> visibilities = getPreferenceVisibilities();
		// Applying visibilities before updateValues means hidden preferences are already out of
		// the tree and are neither filled nor later saved.
		updateVisibilities(visibilities);
		mUiController.getStatusBarUICBase().getObservable().attachObserver( this );
		// Subscribes to changes in these four setting groups; the onSettingsChanged below ignores
		// them unless a subclass overrides it.
		mSettingsUiCtrl.attachObserver( this, 
				new ESettingGroup[] {
				ESettingGroup.MediaSettings,
				ESettingGroup.TravStrategySettings,
				ESettingGroup.OtherSettings,
				ESettingGroup.SipSettings });
		// Loads stored values into the remaining widgets.
		updateValues();
	}

	/**
	 * Hook called if the service has disconnected.
	 */
	protected void onDisconnected()
	{

	}
	
	/**
	 * Saving on stop is the default; setSaveSettingsOnStop(false) skips it for the next stop only,
	 * because onStop sets it back to true.
	 */
	protected boolean mSaveSettingsOnStop = true;
	
	public void setSaveSettingsOnStop( boolean val )
	{
		mSaveSettingsOnStop = val;
	}
	
	@Override
	protected void onStop() 
	{
		// Before the connection there are no settings actions, so nothing is saved.
		if(mSaveSettingsOnStop && mSettingsUiCtrl != null)
			saveValues();
		super.onStop();
		mIsActive = false;
		// Set it to true every time, in case that particular Activity will set it to false
		mSaveSettingsOnStop = true;
		Log.d(LOG_TAG, "onStop() called");
	}
	
	/**
	 * Off by default; when set, onDestroy saves the widget values as well.
	 */
	protected boolean mSaveSettingsOnDestroy = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		UtilsController.init( getApplicationContext(), false );
		Log.d(LOG_TAG, "SettingsActivityBase::onCreate() called");
        // A window feature must be requested before content is set, so this precedes
        // super.onCreate and the preference loading.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
        // The theme is set before super.onCreate so it applies to the window and the inflated
        // preference views.
        if (Utils.isSamsungP1000())
		{
        	setTheme(R.style.SamsungP1000PrefActTheme);
		}
		else
		{
			setTheme(R.style.CustomPrefActTheme); 
		}
		super.onCreate(savedInstanceState);
        
        // Only a top-level instance starts and binds the service; starting it as well as binding
        // keeps it running past the unbind in onDestroy.
        if( !this.isChild() )
		{
			Intent intent = new Intent(this, BriaVoipService.class);
			intent.putExtra( "EXTRA_INTENT_SOURCE", "SettingsActivityBase intSrcThis=" + this );
			startService( intent );
			// A failed bind is only logged; mUiController then stays null and onConnected never
			// runs.
			if( !bindService(
					new Intent(this, BriaVoipService.class),
						mServiceConn,
						BIND_AUTO_CREATE ) )
			{
				Log.e("LOG_APP", "Failed to bind to service");
			}
		}

    	Configuration conf = this.getResources().getConfiguration();
    	
    	// landscape only while the hardware keyboard is open; Motorola Droid Pro always portrait
    	boolean bForcedLandscape =  ( conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO );
		// Example: with a hardware keyboard open, hardKeyboardHidden is HARDKEYBOARDHIDDEN_NO and
		// the screen is landscape unless the device check forces portrait; hidden or undefined
		// gives portrait.
		setRequestedOrientation(
				( Utils.isMotorolaDroidPro() || !bForcedLandscape )
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
        // Order matters: the tree must be loaded before the parent map is built and before colors
        // and layouts are applied, since both walk getPreferenceScreen.
        loadPreferencesFromResource();
        
        mPrefGroupMap = createPreferenceGroupMap();
        
        _applyColors();
        
        mBSL = null;
	}
	
	/**
	 * Subclasses inflate their preference tree here; every later walk starts from its root screen.
	 */
	protected abstract void loadPreferencesFromResource();
	
	/**
	 * Necessary boolean flag is used to determine if AlertDialog is in visible state, 
	 * so to bring it to front by hide()\show() when this is necessary
	 */
	private boolean mDialogShowing;

	/**
	 * True from onStart until onStop.
	 */
	private boolean mIsActive;
	
	@Override
	protected void onStart() {
		super.onStart();
		mIsActive = true;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Re-raises an open notification dialog, or shows the send-log result.
		AlertDialogBringToFront();
	}
	
	@Override
	protected void onDestroy() 
	{
		if(mSaveSettingsOnDestroy)
			saveValues();
		// Observers were attached only in onConnected, so detaching depends on the controller
		// having arrived.
		if( mUiController != null )
		{
			mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
			mSettingsUiCtrl.detachObserver(this);
		}
		
		Log.i(LOG_TAG, "Activity Destroyed");
		
		if( !this.isChild() )
		{
			// Unbinds only in the case that bound in onCreate.
			this.unbindService( this.mServiceConn );
		}
		super.onDestroy();
	}
	
	/**
	 * Each resource id is resolved to a key; a key with no preference in the tree, such as one
	 * already hidden, makes findPreference return null and this throws NullPointerException.
	 */
	protected void setClickablePreferences( int[] prefKeyIds )
	{
		for( int prefKeyId: prefKeyIds )
		{
			this.findPreference( LocalString.getStr(prefKeyId) )
				.setOnPreferenceClickListener( this );
		}
	}
	
	private HashMap<String,String> createPreferenceGroupMap()
	{
		HashMap<String,String> hashMap = new HashMap<String,String>();
		PreferenceScreen rootPreferenceScreen = this.getPreferenceScreen();
		addChildrenToMap( rootPreferenceScreen, hashMap );
		return hashMap;
	}
	
	/**
	 * Records direct children under this group's key, then recurses into nested groups. Example:
	 * root "r" holding category "a" holding "x" gives {a→r, x→a}. A group with a null key maps its
	 * children to null, which hidePreference reports as not found; a duplicate key keeps the last
	 * parent seen.
	 */
	private void addChildrenToMap( PreferenceGroup prefGroup, HashMap<String,String> hashMapToFill)
	{
		final int cnt = prefGroup.getPreferenceCount();
		
		String prefGroupKey = prefGroup.getKey();
		if( prefGroupKey == null )
		{
			Log.e( LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" 
					+ prefGroup.getTitle() );
		}
		
		for( int  i = 0;  i < cnt;  i++ )
		{
			Preference prefI = prefGroup.getPreference(i);
			
			hashMapToFill.put( prefI.getKey(), prefGroupKey );
			
			if( prefI instanceof PreferenceGroup )
			{
				addChildrenToMap( (PreferenceGroup)prefI, hashMapToFill );
			}
		}
	}
	
	/**
	 * Subclass supplies the visibility for each gui key; keys missing from the map are treated as
	 * Enabled.
	 */
	protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();
	
	protected void updateVisibilities( Map<IGuiKey, EGuiVisibility> visibilities )
	{
		PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
		updateChildPreferenceVisibilities(rootPrefScreen, visibilities);
	}
	
	/**
	 * Walks children from last to first because hiding removes a child and shifts every later
	 * index; going backwards leaves the indices still to visit unchanged. Children are visited
	 * only under an Enabled group, since a Readonly group is disabled as a whole and a Hidden one
	 * is gone.
	 */
	private void updateChildPreferenceVisibilities( 
			PreferenceGroup prefGroup, 
			Map<IGuiKey, EGuiVisibility> visibilities )
	{
		String prefGroupKey = prefGroup.getKey();
		if( prefGroupKey == null )
		{
			Log.e( LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" 
					+ prefGroup.getTitle() );
		}
		
		for( int  i = prefGroup.getPreferenceCount()-1;  i >= 0;  i-- )
		{
			Preference prefI = prefGroup.getPreference(i);
			
			String prefKeyI = prefI.getKey();
			if( prefKeyI == null )
			{
				Log.e( LOG_TAG, "unexpected case: found Preference without key!; pref's title==" 
						+ prefI.getTitle() );
			}
			else
			{
				EGuiVisibility vis = visibilities.get( mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKeyI) );
				
				if(vis == null)
				{
					Log.e(LOG_TAG, "unexpected case: (eVis==null) " + prefKeyI);
					// Without an entry the preference stays as it is.
					vis = EGuiVisibility.Enabled;
				}
				updateVisibilityOfPref( prefI, vis );
					
				if( prefI instanceof PreferenceGroup && vis == EGuiVisibility.Enabled)
				{
					updateChildPreferenceVisibilities( (PreferenceGroup)prefI, visibilities );
				}
			}
		}
		
		//hide PreferenceGroup if it is a PreferenceCategory & it does not have children left
		final int cnt = prefGroup.getPreferenceCount();
		// Example: a category whose two children were both hidden above now has no children and is
		// itself removed from its parent.
		if( cnt == 0 && prefGroup instanceof PreferenceCategory )
		{
			hidePreference( prefGroup );
		}
	}
	
	/**
	 * Readonly disables the preference, Hidden removes it from its parent, and Enabled or any
	 * other value leaves it unchanged.
	 */
	private void updateVisibilityOfPref( Preference pref, EGuiVisibility eVis )
	{
		if( pref == null )
		{
			Log.e(LOG_TAG, "unexpected case: pref==null)");
		}
		else
			switch( eVis )
			{
			case Readonly:
				pref.setEnabled( false );
				break;
			case Hidden:
				hidePreference( pref );
				break;
			default:
			}
	}
	
	/**
	 * Finds the parent through mPrefGroupMap and removes the preference from it; each failed step
	 * is logged and the preference stays. The root screen has no entry, so it is never removed.
	 */
	private void hidePreference( Preference pref )
	{
		String prefKey = pref.getKey();
		if( TextUtils.isEmpty(prefKey) )
		{
			Log.e( LOG_TAG, "unexpected case: preference without key");
		}
		else
		{
			String parentPrefGroupKey = mPrefGroupMap.get( prefKey );
			if( parentPrefGroupKey == null )
			{
				Log.e( LOG_TAG, "could not find parent PreferenceGroup of preference with key=="+prefKey );
			}
			else
			{
				PreferenceGroup parentPrefGroup = (PreferenceGroup)
						this.findPreference( parentPrefGroupKey );
				if( parentPrefGroup == null )
				{
					Log.e( LOG_TAG, "could not find PreferenceGroup with key=="+parentPrefGroupKey );
				}
				else
				{
					// False when the preference is not a direct child of that group.
					boolean bRetVal = parentPrefGroup.removePreference(pref);
					if( !bRetVal )
					{
						Log.e( LOG_TAG, "could not remove preference "+prefKey+" from parent " + parentPrefGroupKey );
					}
				}
			}
		}
	}
	
	/**
	 * Removes empty PreferenceCategories below prefGroup; recurses into
	 * every other PreferenceGroup.
	 */
	protected void hideAllPrefCategoriesWithoutChildren( PreferenceGroup prefGroup ) 
	{
		// Iterates backwards for the same index reason as the visibility pass. A category is
		// checked for emptiness before its subtree is processed, so one that becomes empty only
		// after its own empty subcategories are removed stays in this pass.
		for( int  i = prefGroup.getPreferenceCount()-1;  i >= 0;  i-- )
		{
			Preference prefI = prefGroup.getPreference(i);
			PreferenceCategory prefCategI;
			if( prefI instanceof PreferenceCategory && 
					(prefCategI=(PreferenceCategory)prefI).getPreferenceCount() == 0 )
			{
				hidePreference(prefCategI);
			}
			else if( prefI instanceof PreferenceGroup )
			{
				hideAllPrefCategoriesWithoutChildren( (PreferenceGroup)prefI );
			}
		}
	}
	 
	/**
	 * Copies stored settings into the widgets, the reverse of saveValues.
	 */
	protected void updateValues()
	{
		PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
		updateValuesForChildPrefs(rootPrefScreen);
	}
	
	/**
	 * Groups are only descended into; only leaf preferences get values.
	 */
	private void updateValuesForChildPrefs( PreferenceGroup prefGroup )
	{
		final int cnt = prefGroup.getPreferenceCount();
		for( int  i = 0;  i < cnt;  i++ )
		{
			Preference prefI = prefGroup.getPreference(i);
			
			if( prefI instanceof PreferenceGroup )
			{
				updateValuesForChildPrefs( (PreferenceGroup)prefI );
			}
			else
			{
				updatePreferenceValue( prefI );
			}
		}
	}

	/**
	 * Only these four widget types are filled; any other leaf type is skipped.
	 */
	private void updatePreferenceValue( Preference pref )
	{
		if( pref instanceof CheckBoxPreference )
		{
			this.updateValueOfCheckBoxPreference( (CheckBoxPreference)pref );
		}
		else if( pref instanceof ListPreference )
		{
			this.updateValueOfListPreference( (ListPreference)pref );
		}
		else if( pref instanceof EditTextPreference )
		{
			this.updateValueOfEditTextPreference( (EditTextPreference)pref );
		}
		else if( pref instanceof CustomRingtonePreference )
		{
			this.updateValueOfRingtonePreference( (CustomRingtonePreference)pref );
		}
	}
	
	private void updateValueOfEditTextPreference( EditTextPreference editTextPref )
	{
		String prefKey = editTextPref.getKey();
		// The gui key is used without a null check here, so every preference of these types left
		// in the tree needs a mapping; its tag names the setting handed to the subclass getter.
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		String val = getStringValue( setting, prefKey );
		editTextPref.setText(val);
	}
	
	/**
	 * Subclass reads the stored boolean for the setting identified by the tag.
	 */
	protected abstract boolean getBoolValue( Object setting, String prefKey );

	/**
	 * Subclass reads the stored string for the setting identified by the tag.
	 */
	protected abstract String getStringValue( Object setting, String prefKey );
	
	private void updateValueOfRingtonePreference( CustomRingtonePreference ringtonePref)
	{
		String prefKey = ringtonePref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		String val = getStringValue( setting, prefKey );
		ringtonePref.setRingtoneUriStr(val);
	}
	
	private void updateValueOfListPreference( ListPreference listPref)
	{
		String prefKey = listPref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		String val = getStringValue( setting, prefKey );
		listPref.setValue(val);
	}
	
	private void updateValueOfCheckBoxPreference( CheckBoxPreference checkBoxPref )
	{
		String prefKey = checkBoxPref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		boolean val = getBoolValue( setting, prefKey );
		checkBoxPref.setChecked(val);
	}
	
	/**
	 * Writes each widget's current value back through the subclass setters.
	 */
	protected void saveValues()
	{
		PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
		saveValuesFromChildPrefs(rootPrefScreen);
	}
	
	private void saveValuesFromChildPrefs( PreferenceGroup prefGroup )
	{
		final int cnt = prefGroup.getPreferenceCount();
		for( int  i = 0;  i < cnt;  i++ )
		{
			Preference prefI = prefGroup.getPreference(i);
			
			if( prefI instanceof PreferenceGroup )
			{
				saveValuesFromChildPrefs( (PreferenceGroup)prefI );
			}
			else
			{
				saveValueFromPref( prefI );
			}
		}
	}
	
	private void saveValueFromPref( Preference pref )
	{
		if( pref instanceof CheckBoxPreference )
		{
			this.saveValueFromCheckBoxPreference( (CheckBoxPreference)pref );
		}
		else if( pref instanceof ListPreference )
		{
			this.saveValueFromListPreference( (ListPreference)pref );
		}
		else if( pref instanceof EditTextPreference )
		{
			this.saveValueFromEditTextPreference( (EditTextPreference)pref );
		}
		else if( pref instanceof CustomRingtonePreference )
		{
			this.saveValueFromRingtonePreference( (CustomRingtonePreference)pref );
		}
	}
	
	private void saveValueFromEditTextPreference( EditTextPreference editTextPref )
	{
		String prefKey = editTextPref.getKey();
		// Unlike the load path, a preference without a gui key is logged and skipped.
		IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
		
		if( guiKey == null )
		{
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
		}
		else
		{
			Object setting = guiKey.getTag();
			String val = editTextPref.getText();
			setStringValue( setting, prefKey, val );
		}
	}
	
	private void saveValueFromListPreference( ListPreference listPref )
	{
		String prefKey = listPref.getKey();
		IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
		
		if( guiKey == null )
		{
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
		}
		else
		{
			Object setting = guiKey.getTag();
			String val = listPref.getValue();
			setStringValue( setting, prefKey, val );
		}
	}
	
	/**
	 * Subclass stores a string for the setting identified by the tag.
	 */
	protected abstract void setStringValue(Object setting, String prefKey, String val);
	
	private void saveValueFromCheckBoxPreference( CheckBoxPreference checkBoxPref )
	{
		String prefKey = checkBoxPref.getKey();
		IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
		
		if( guiKey == null )
		{
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
		}
		else
		{
			Object setting = guiKey.getTag();
			boolean val = checkBoxPref.isChecked();
			setBoolValue( setting, prefKey, val );
		}
	}
	
	/**
	 * Subclass stores a boolean for the setting identified by the tag.
	 */
	protected abstract void setBoolValue( Object setting, String prefKey, boolean val );
		
	private void saveValueFromRingtonePreference( CustomRingtonePreference ringtonePref )
	{
		String prefKey = ringtonePref.getKey();
		IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
		
		if( guiKey == null )
		{
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
		}
		else
		{
			Object setting = guiKey.getTag();
			String val = ringtonePref.getRingtoneUriStr();
			setStringValue( setting, prefKey, val );
		}
	}

	protected void setBriaSendLog( BriaSendLog bsl )
	{
		mBSL = bsl;
	}
	
	/**
	 * Dismisses any earlier dialog so only one shows at a time; it cannot be cancelled with back,
	 * and its OK button clears both the field and the showing flag.
	 */
	public void showNotificationDialog( String title, String text )
	{
		Log.d( LOG_TAG, "SettingsActivityBase::showNotificationDialog called");
		
		if(mDialog != null )
			mDialog.dismiss();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle( title )
				.setMessage( text )
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tOk),
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				mDialog.dismiss();
		    				mDialog = null;
		    				mDialogShowing = false;
			}});
		
		mDialog = builder.create();
		mDialog.show();
		mDialogShowing = true;
	}
	
	/**
	 * Current notification dialog; null once OK is pressed.
	 */
	private AlertDialog mDialog;
	
	/**
	 * Hiding and showing again raises a still-open dialog on resume; only when none is showing is
	 * the send-log result displayed.
	 */
	private void AlertDialogBringToFront()
	{
		Log.d(LOG_TAG, "AlertDialogBringToFront called");
		
		if(mDialog != null && mDialogShowing )
		{
			mDialog.hide(); 						// if it is visible - hide it
			mDialog.show(); 						// and finally show
		}
		// otherwise show the Log Sent dialog if a BriaSendLog is set
		else if(mBSL != null)
			mBSL.showLogSuccess();	
	}
	
	/**
	 * Status-bar callbacks are ignored here; subclasses may override them.
	 */
	@Override
	public void onBarStatusIconChanged( int iconID )
	{
	}

	@Override
	public void onBarStatusPresenceChanged( String msg )
	{
	}
	
	@Override
	public void onBarStatusMessageChanged( String msg )
	{
	}

	/**
	 * Only urgent messages with text are handled: the send-log category goes to the send-log
	 * helper, every other category to the notification dialog, and non-urgent messages are
	 * ignored.
	 */
	@Override
	public void onNewStatusMessage(StatusMessage msg) 
	{
		Log.d(LOG_TAG, "SettingsActivityBase::onNewStatusMessage called");
		
		if (msg.Message != null )
		{
			if( msg.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT )
			{
				if(msg.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY)
				{
					mBSL.showLogSuccess();
				}
				else
				{
					showNotificationDialog(msg.Title, msg.Message);
				}
			}
		}
	}
	
	/**
	 * Change notifications for the subscribed groups are ignored here.
	 */
	@Override
	public void onSettingsChanged( Set<ESetting> changedSettings )
	{
	}
	
	/**
	 * Applies the list selector to a nested screen's own list; returning false leaves the click
	 * unconsumed so normal handling continues.
	 */
	@Override
	public boolean onPreferenceClick( Preference pref )
	{
		Log.e(LOG_TAG, "onPreferenceClick()");
		
    	// An exact class match, so subclasses of PreferenceScreen are not handled.
    	if( pref.getClass() == PreferenceScreen.class )
    	{
    		ListView lv = _getListViewFromPreferenceScreen( (PreferenceScreen)pref );
			if( lv != null )
			{
				lv.setSelector( ColorHelper.getDrawable(R.drawable.list_item_bkg_2) );
			}
    	}
		return false;
	}
	
	private void _applyColors()
	{
		// The top-level list gets the selector here; nested screens get it on click.
		this.getListView().setSelector( ColorHelper.getDrawable(R.drawable.list_item_bkg_2) );
		PreferenceScreen rootPreferenceScreen = this.getPreferenceScreen();
		_applyColorsToChildren(rootPreferenceScreen);
	}

	private void _applyColorsToChildren( PreferenceGroup prefGroup )
	{
		final int cnt = prefGroup.getPreferenceCount();
		for( int  i = 0;  i < cnt;  i++ )
		{
			Preference prefI = prefGroup.getPreference(i);
			
			// From API 14 on, check box, list, edit text, ringtone, screen and plain Preference
			// items get the custom layout; the exact class test leaves other Preference subclasses
			// alone.
			if( Build.VERSION.SDK_INT >= 14 && (
					(prefI instanceof CheckBoxPreference
					|| prefI instanceof ListPreference
					|| prefI instanceof EditTextPreference ) 
				|| prefI instanceof RingtonePreference 
				|| prefI instanceof PreferenceScreen
				|| (prefI.getClass() == Preference.class))
			)
			{
				prefI.setLayoutResource(R.layout.custom_preference_4_x);
			}
			
	    	if( prefI.getClass() == PreferenceScreen.class )
	    	{
	    		// Nested screens need this listener so onPreferenceClick can style their lists
	    		// when opened.
	    		prefI.setOnPreferenceClickListener( this );
	    	}

			if( prefI instanceof PreferenceGroup )
			{
				_applyColorsToChildren( (PreferenceGroup)prefI );
			}
		}
	}
	
	/**
	 * Get ListView On PreferenceScreen.
	 * The ListView is looked up in the screen dialog's decor view; its position
	 * in the view hierarchy differs from API 14 on.
	 * 
	 * @param prefScreen
	 */
	private ListView _getListViewFromPreferenceScreen( PreferenceScreen prefScreen )
	{
		// The list is child 0 of the decor view's child 0's child 2 from API 14, or of its child 1
		// below that; a missing dialog or a non-ListView at that spot gives null.
		final int apiLevel = Build.VERSION.SDK_INT;
		
		Dialog dlg = prefScreen.getDialog();
		if( dlg == null )
		{
			return null; // Dialog is not properly init
		}
		
		ViewGroup devorView = (ViewGroup)dlg.getWindow().getDecorView();
		ViewGroup vg2 = (ViewGroup)devorView.getChildAt( 0 );
		
		ViewGroup vg3;
		if( apiLevel >= 14 )
		{
			vg3 = (ViewGroup)vg2.getChildAt( 2 );
		}
		else
		{
			vg3 = (ViewGroup)vg2.getChildAt( 1 );
		}
		
		View v = vg3.getChildAt( 0 );
		if( v instanceof ListView )
		{
			return (ListView)v;
		} 
		else
		{
			return null;
		}
	}
}
