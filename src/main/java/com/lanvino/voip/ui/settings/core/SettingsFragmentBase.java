/*
 * Mirrors application settings in a preference-screen fragment. onCreate inflates the subclass XML
 * and records each preference's parent key. onConnected then hides or disables entries from a
 * visibility map, subscribes to settings and status-bar changes, and loads every leaf preference's
 * value through abstract getters keyed by a GUI-key tag. onStop walks the tree again and writes
 * the values back through abstract setters, unless saving was switched off for that one stop.
 * Hiding and restoring rely on the child-to-parent key map built once in onCreate. Urgent status
 * messages open an alert dialog or the send-log helper, and onResume brings a still-open dialog
 * back to the front.
 */
package com.lanvino.voip.ui.settings.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.settings.preferences.core.CustomRingtonePreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the XML, the visibility map and the four value accessors. onCreate is final,
 * so the setup order in it is the same for every subclass.
 */
public abstract class SettingsFragmentBase extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, IPermissionCallback, ISettingsUiObserver, INotificationsUiControllerObserver
{
    /**
     * Filled lazily by getUIController. onDestroy treats a non-null value as the sign that the
     * observers were attached.
     */
    protected IUIController mUiController = null;
    /**
     * Set in onConnected from the settings controller. Its GUI-key map turns a preference key into
     * the tag the value accessors use, so it must be set before any load, save or visibility pass.
     */
    protected ISettingsUiCtrlActions mSettingsUiCtrl;
    /**
     * When false, the next onStop skips saveValues and then sets this back to true, so the skip
     * lasts for one stop only.
     */
    protected boolean mSaveSettingsOnStop = true;
    /**
     * Static, so it survives the fragment being recreated. Holds the string resource id of a
     * preference key whose click should be replayed; zero means nothing is pending. onConnected
     * reads it and clears it.
     */
    protected static int smPrefKeyIdToEmulateClickAfterRestart = 0;

    private final static String LOG_TAG = "SettingsFragmentBase";

    /**
     * Send-log helper. It is null until setBriaSendLog or an urgent send-log status message
     * creates it, and it receives the pause and stop notifications.
     */
    private BriaSendLog mBSL;
    /**
     * True from the moment showNotificationDialog shows mDialog until its OK button is pressed.
     * onResume uses it together with mDialog to decide whether to raise the dialog again.
     */
    private boolean mDialogShowing;
    private AlertDialog mDialog;
    /**
     * Maps each child key to its parent group's key. It is built once from the full tree, so
     * entries stay after a preference is removed and hidePreference or EnablePreference can still
     * find the parent. Preferences added after onCreate have no entry and cannot be hidden or
     * re-added through these methods.
     */
    private HashMap<String, String> mPrefGroupMap = null;

    /**
     * Holds HiddenSettings entries. It is created on the first successful forceHideSetting, so it
     * stays null until some setting has been hidden.
     */
    protected ArrayList hiddenSettingsList = null;

    /**
     * URI to apply once the storage permission request with id 123 comes back ok. See
     * onExplanationDialogResult.
     */
    private String mSavedRingtoneUri;

    /**
     * Preference that receives mSavedRingtoneUri. Only one pending pair is kept, so a second
     * external ringtone load overwrites the first.
     */
    private CustomRingtonePreference mSavedRingtonePref;

    /**
     * True between onStart and the end of onStop.
     */
    private boolean mIsActive;

    /**
     * Layout inflated in onCreate before init runs.
     */
    protected abstract int getPreferencesXmlResId();

    /**
     * Runs right after inflation and before the parent map is built, so preferences that init adds
     * or removes are reflected in mPrefGroupMap. On a fresh instance mSettingsUiCtrl is not yet
     * set at this point.
     */
    protected abstract void init();

    /**
     * Read once in onConnected. A null map skips the visibility pass with a warning, and a
     * preference whose GUI key is missing from the map is treated as Enabled.
     */
    protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();

    /**
     * aTag is the tag of the IGuiKey found for prefKey. Used to load EditText, List and ringtone
     * preferences.
     */
    protected abstract String getStringValue(Object aTag, String prefKey);

    /**
     * Called on save with the preference's current text, value or URI, which can be null.
     */
    protected abstract void setStringValue(Object aTag, String prefKey, String strValue);

    /**
     * Used to load the checked state of each CheckBoxPreference.
     */
    protected abstract boolean getBoolValue(Object aTag, String prefKey);

    /**
     * Called on save with CheckBoxPreference.isChecked().
     */
    protected abstract void setBoolValue(Object aTag, String prefKey, boolean boolValue);

    /**
     * Each id is a string resource holding a preference key. The findPreference result is used
     * without a null check, so every key must be present in the current tree.
     */
    protected void setClickablePreferences(int[] resIds) {

        for (int resId : resIds) {
            this.findPreference(LocalString.getStr(resId)).setOnPreferenceClickListener(SettingsFragmentBase.this);
        }

    }

    /**
     * The order matters: inflate, let the subclass adjust, map parents over the final tree, apply
     * layouts and colours, then connect, which applies visibilities and loads values.
     */
    @SuppressLint("InlinedApi")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "pref: SettingsFragmentBase::onCreate() called");

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlResId());
        init();

        // Built after init and before any hiding, so it also covers preferences that are later
        // removed.
        mPrefGroupMap = createPreferenceGroupMap();
        recolorScreen();
        mBSL = null;

        // getUIController casts the host activity to MainActivity, so this fragment must be
        // attached to one.
        mUiController = getUIController();

        // Connection happens synchronously with the controller fetched above.
        onConnected(mUiController);
    }

    /**
     * Works on the field mUiController rather than the parameter. Visibilities are applied before
     * updateValues, so preferences that get removed are never loaded.
     */
    protected void onConnected(final IUIController uiController) {
        Log.d(LOG_TAG, "pref: SettingsFragmentBase::onConnected()");

        mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();

        updateVisibilities(getPreferenceVisibilities());
        mUiController.getStatusBarUICBase().getObservable().attachObserver(SettingsFragmentBase.this);

        // Only changes in these five groups reach onSettingsChanged, and each such change reloads
        // every value on the screen.
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]
        {
                ESettingGroup.MediaSettings,
                ESettingGroup.TravStrategySettings,
                ESettingGroup.OtherSettings,
                ESettingGroup.SipSettings,
                ESettingGroup.LoggingSettings
        });

        updateValues();

        // Re-open the preference whose click was pending before the restart
            if( smPrefKeyIdToEmulateClickAfterRestart != 0 ) {
                // If the key has been hidden since then, findPreference finds nothing and the
                // replayed click receives no preference.
                Preference pref = findPreference( LocalString.getStr(smPrefKeyIdToEmulateClickAfterRestart));

                // Cleared before the click is replayed, so a later onConnected does not open the
                // same preference again.
                smPrefKeyIdToEmulateClickAfterRestart = 0;
                emulateClickOnPreference( pref );
            }



    }

    /**
     * Looks up the no-argument onClick declared on Preference and calls it through reflection,
     * which goes the same way as a user tap. Method.invoke dispatches virtually, so a subclass
     * override of onClick runs for subclass instances. Reflection failures are only printed, and
     * the click is then lost.
     */
    public void emulateClickOnPreference( Preference pref )
    {
            try {
                Class<?> noparams[] = {};
                Method clickMethod = Preference.class.getDeclaredMethod("onClick", noparams);
                clickMethod.setAccessible(true);
                Object params[] = {};
                clickMethod.invoke(pref, params);
            }
            catch( NoSuchMethodException e )
            {
                e.printStackTrace();
            }
            catch( IllegalArgumentException e )
            {
                e.printStackTrace();
            }
            catch( IllegalAccessException e )
            {
                e.printStackTrace();
            }
            catch( InvocationTargetException e )
            {
                e.printStackTrace();
            }

    }

    /**
     * Collects the distinct tags of every leaf preference currently in the tree; group entries
     * contribute nothing. Two leaves that share a tag add only one element. Example: leaves A and
     * B with tag T plus leaf C with tag U give {T, U}.
     */
    protected Set<Object> getAllSettings() {
        HashSet<Object> allSettings = new HashSet<Object>();
        populateSettings(getPreferenceScreen(), allSettings );
        return allSettings;
    }

    private void populateSettings(final PreferenceGroup prefGroup, final HashSet<Object> hashSet )
    {
        final int childCount = prefGroup.getPreferenceCount();
        for( int i = 0; i < childCount; i++ )
        {
            final Preference pref = prefGroup.getPreference( i );

            if( pref instanceof PreferenceGroup)
            {
                populateSettings( (PreferenceGroup) pref, hashSet );
            }
            else
            {
                // The lookup result is used without a null check, so every leaf key must exist in
                // the GUI-key map. Leaves whose tag is null are skipped.
                Object aTag = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( pref.getKey() ).getTag();
                if( aTag != null )
                    hashSet.add( aTag );
            }
        }

    }

    /**
     * Fetches the controller from the host activity on first use and caches it. If the activity
     * returns null it logs an error and still returns null, and callers then fail when they use
     * it.
     */
    public final IUIController getUIController()
    {
        if (mUiController == null)
        {

            mUiController = ((MainActivity) getActivity()).getUIController();
            if( mUiController == null)
            {
                Log.e( LOG_TAG, "mUiController is null !" );
            }
        }
        return mUiController;
    }



	@Override
	public void onStart()
	{
		// super.onStart runs before the flag is set.
		super.onStart();
		mIsActive = true;
	}

    /**
     * Applies the color scheme to the PreferenceScreen
     */
    private void recolorScreen() {
        PreferenceScreen ps = getPreferenceScreen();
        ListView lv = _getListViewFromPreferenceScreen2(ps);
        ColoringHelper.colorListSelector(lv);
        // The layout swap is applied on every call, so the repeated calls in onResume and
        // onSettingsChanged apply it again to the current tree.
        recolorSubScreens(ps);
    }

    /**
     * Applies the custom preference layout and the color scheme to the group and all of its subscreens
     * @param prefGroup to recolor.
     */
    private void recolorSubScreens(PreferenceGroup prefGroup) {

        final int childCount = prefGroup.getPreferenceCount();

        for (int i = 0; i < childCount; ++i) {
            final Preference pref = prefGroup.getPreference(i);

            // On API 14 and newer, the four listed types (including their subclasses),
            // PreferenceScreen, and exact plain Preference instances get the custom row layout.
            // Subclasses of plain Preference that match none of the listed types keep their own
            // layout.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {

                if (   pref instanceof CheckBoxPreference
                    || pref instanceof ListPreference
                    || pref instanceof EditTextPreference
                    || pref instanceof RingtonePreference
                    || pref instanceof PreferenceScreen
                    || pref.getClass() == Preference.class
                ) {
                    pref.setLayoutResource(R.layout.custom_preference_4_x);
                }
            }

            // In case this is a PreferenceScreen, register this callback, for recoloring the screen when it is displayed
            if (pref.getClass() == PreferenceScreen.class) {
                pref.setOnPreferenceClickListener(this);
            }

            // Descends into every group, including categories, so nested screens are covered at
            // any depth.
            if (pref instanceof PreferenceGroup) {
                recolorSubScreens((PreferenceGroup) pref);
            }
        }

    }

	/**
	 * Starts the visibility pass at the root; see updateChildPreferenceVisibilities.
	 */
	protected void updateVisibilities(Map<IGuiKey, EGuiVisibility> VisibilityMap) {
		updateChildPreferenceVisibilities(getPreferenceScreen(), VisibilityMap);
	}

	/**
	 * Reloads every leaf still in the tree. Preferences that were removed are skipped because they
	 * are no longer children.
	 */
	protected void updateValues() {
		updateValuesForChildPrefs(getPreferenceScreen());
	}

	/**
	 * Writes back only the leaves currently attached. Hidden preferences keep whatever is already
	 * stored for them.
	 */
	protected void saveValues() {
		saveValuesFromChildPrefs(getPreferenceScreen());
	}

    protected void hideAllPrefCategoriesWithoutChildren(PreferenceGroup prefGroup) {
        // Walks backwards so that removing a child does not shift the index of a sibling not yet
        // visited.
        for (int i = prefGroup.getPreferenceCount() - 1; i >= 0; --i) {
            final Preference pref = prefGroup.getPreference(i);

            // An empty category is removed through hidePreference, which needs an mPrefGroupMap
            // entry for the category. A non-empty group is searched recursively instead.
            if (pref instanceof PreferenceCategory && ((PreferenceCategory) pref).getPreferenceCount() == 0) {
				final PreferenceCategory cat = (PreferenceCategory) pref;

				this.hidePreference(cat);
			} else if (pref instanceof PreferenceGroup) {
				this.hideAllPrefCategoriesWithoutChildren((PreferenceGroup) pref);
			}
		}
	}

    /**
     * Searches the group depth-first for the stored previous key of the hidden setting
     * and re-inserts the hidden preference when that key is found.
     * @param c the hidden setting to restore
     * @return true if the setting was restored or false if not
     */
    private boolean forceRestoreSetting(PreferenceGroup prefGroup, HiddenSettings c) {
        if (prefGroup.getKey() == null) {
            Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==");
            // continue anyway :/
        }
        boolean restored = false;
        // Scans in order and skips children without a key. On a key match, EnablePreference adds
        // the stored preference back to its original parent from mPrefGroupMap wherever
        // addPreference places it, not next to the matched key.
        for (int i = 0; i < prefGroup.getPreferenceCount(); ++i) {
            final Preference pref = prefGroup.getPreference(i);
            final String prefKey = pref.getKey();
            if (prefKey == null) {
                Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + pref.getTitle());
                continue;
            }
            // search the child group recursively
            if (pref instanceof PreferenceGroup) {

                // A match inside a child group marks the search as restored, but scanning
                // continues over the remaining siblings.
                if (forceRestoreSetting((PreferenceGroup) pref,c))
                {
                    restored = true;
                }
            }
            // if the key matches c's previous key, put the hidden setting back
            if (prefKey.equals(c.getPrevKey())) {
                EnablePreference(c.getPreference());
                return true;
            }
        }
        return restored;
    }

    /**
     * Searches the group depth-first for the setting to hide, collecting the keys visited on the way.
     * When found, the setting is hidden and stored together with that list so it can be restored later.
     * @param prefGroup start from this pref
     * @param settingToHide key of the setting to hide
     */
    private void forceHideSetting(PreferenceGroup prefGroup, final String settingToHide) {
        if (prefGroup.getKey() == null) {
            Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" + prefGroup.getTitle());
            // continue anyway :/
        }
        // Local to this call, so it holds only the keys of earlier siblings in the same group plus
        // the match itself. Example: children [a, b, target] store [a, b, target]. A group's own
        // key is added after its subtree has been searched.
        ArrayList<String> settingsTree = new ArrayList<String>();
        for (int i = 0; i < prefGroup.getPreferenceCount(); ++i) {
            final Preference pref = prefGroup.getPreference(i);
            final String prefKey = pref.getKey();
            if (prefKey == null) {
                Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + pref.getTitle());
                continue;
            }

            // search the child group recursively
            if (pref instanceof PreferenceGroup) {
                // The recursive result is not returned, so after a match inside a child group this
                // loop goes on. A second preference with the same key elsewhere would also be
                // hidden and stored.
                forceHideSetting((PreferenceGroup) pref,settingToHide);
            }
            // add it to the sub list
            settingsTree.add(prefKey);
            // if the key matches, then we need to hide this setting and add it to the list
            if (prefKey.equals(settingToHide)) {
                if (hiddenSettingsList == null )
                {
                    hiddenSettingsList = new ArrayList<HiddenSettings>();
                }
                // The Preference object itself is stored, so a restore re-adds the same instance
                // with its listeners and state.
                hiddenSettingsList.add(new HiddenSettings(settingToHide, settingsTree, pref));
                // Removed only after the entry is stored. If hidePreference cannot find the
                // parent, the entry still exists while the preference stays visible.
                hidePreference(pref);
                return;
            }

        }
    }

    /**
     * Creates a HashMap, mapping each preference to it's parenting PreferenceGroup, identified by its key
     */
    private HashMap<String, String> createPreferenceGroupMap() {
        HashMap<String, String> prefGroupMap = new HashMap<String, String>();

        // The root's direct children are mapped to the root's key. If the root has no key, they
        // map to null, and hidePreference and EnablePreference refuse them.
        addChildrenToMap(this.getPreferenceScreen(), prefGroupMap); // start at top level

        return prefGroupMap;
    }

    /**
     * Recursively adds parent relations to prefGroupMap.
     * @param prefGroup the PreferenceGroup object to investigate
     * @param prefGroupMap the HashMap object to add the prefGroup's children to
     */
    private void addChildrenToMap(final PreferenceGroup prefGroup,
                                  final HashMap<String, String> prefGroupMap) {
        final int childCount = prefGroup.getPreferenceCount();
        final String prefGroupKey = prefGroup.getKey();
        if (prefGroupKey == null) {
            Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" + prefGroup.getTitle());
            // continue anyway :/
        }
        for (int i = 0; i < childCount; ++i) {
            final Preference pref = prefGroup.getPreference(i);
            final String prefKey = pref.getKey();

            // Keyless children are stored under a null key. A later preference with the same key
            // overwrites the earlier parent entry.
            prefGroupMap.put(prefKey, prefGroupKey);

            if (pref instanceof PreferenceGroup) {
                addChildrenToMap((PreferenceGroup) pref, prefGroupMap);
            }
        }
    }

    /**
     * Adds a Preference object back to its original parent group<br>
     * @param pref
     */
    public void EnablePreference(Preference pref) {
        final String prefKey = pref.getKey();
        if (TextUtils.isEmpty(prefKey)) {
            Log.e(LOG_TAG, "unexpected case: preference without key");
            return;
        }
        // The parent is resolved through the map built in onCreate, not from the preference
        // itself, because a removed preference no longer belongs to any group.
        final String prefGroupKey = mPrefGroupMap.get(prefKey);
        if (prefGroupKey == null) {
            Log.e(LOG_TAG, "could not find parent PreferenceGroup of preference with key==" + prefKey);
            return;
        }
        // findPreference searches the attached tree, so the parent must itself still be attached.
        // If the parent group is hidden, the re-add stops here with a log.
        PreferenceGroup prefGroup = (PreferenceGroup) findPreference(prefGroupKey);
        if (prefGroup == null) {
            Log.e(LOG_TAG, "could not find PreferenceGroup with key==" + prefGroupKey);
            return;
        }

        boolean success = prefGroup.addPreference(pref);
        if (!success) {
            Log.e(LOG_TAG, "could not remove preference " + prefKey + " from parent " + prefGroupKey);
        }
    }

    /**
     * Hides (removes) a Preference object from the settings screen<br>
     * In case this preference is a PreferenceGroup, all its children are removed as well<br>
     * @param pref the Preference to be removed
     */
    protected void hidePreference(Preference pref) {
        final String prefKey = pref.getKey();
        if (TextUtils.isEmpty(prefKey)) {
            Log.e(LOG_TAG, "unexpected case: preference without key");
            return;
        }
        // Same parent lookup as EnablePreference. The map entry is kept after removal, so the
        // preference can be re-added later.
        final String prefGroupKey = mPrefGroupMap.get(prefKey);
        if (prefGroupKey == null) {
            Log.e(LOG_TAG, "could not find parent PreferenceGroup of preference with key==" + prefKey);
            return;
        }
        PreferenceGroup prefGroup = (PreferenceGroup) findPreference(prefGroupKey);
        if (prefGroup == null) {
            Log.e(LOG_TAG, "could not find PreferenceGroup with key==" + prefGroupKey);
            return;
        }

        // Removing a group takes its whole subtree with it, so its children are no longer loaded
        // or saved.
        boolean success = prefGroup.removePreference(pref);
        if (!success) {
            Log.e(LOG_TAG, "could not remove preference " + prefKey + " from parent " + prefGroupKey);
        }
    }

    private void updateValuesForChildPrefs(final PreferenceGroup prefGroup) {
        final int childCount = prefGroup.getPreferenceCount();

        for (int i = 0; i < childCount; ++i) {
            final Preference pref = prefGroup.getPreference(i);
            if ("NatTravStrategy_PrefKey".equals(pref.getKey())) {
            	String strategyKey = pref.getKey();
            	if (strategyKey == null) {
            		pref.setKey(strategyKey);
            	}
            }

            // Only leaves carry values; groups are descended into and never loaded themselves.
            if (pref instanceof PreferenceGroup) {

                updateValuesForChildPrefs((PreferenceGroup) pref);

            }
            else {
            	updatePreferenceValue(pref);
            }
        }
    }

    private void saveValuesFromChildPrefs(final PreferenceGroup prefGroup) {
        final int childCount = prefGroup.getPreferenceCount();

        for (int i = 0; i < childCount; ++i) {
            final Preference pref = prefGroup.getPreference(i);

            // Mirrors updateValuesForChildPrefs: recurses into groups and saves each leaf.
            if (pref instanceof PreferenceGroup) {
                saveValuesFromChildPrefs((PreferenceGroup) pref);
            } else {
                saveValueFromPref(pref);
            }
        }
    }

    private void updatePreferenceValue(Preference pref) {
        // Types other than these four, such as plain Preference or PreferenceScreen, are neither
        // loaded nor saved.
        if (pref instanceof CheckBoxPreference) {
            updateValueOfCheckBoxPreference((CheckBoxPreference) pref);
        } else if (pref instanceof ListPreference) {
        	updateValueOfListPreference((ListPreference) pref);
        } else if(pref instanceof EditTextPreference) {
        	updateValueOfEditTextPreference((EditTextPreference) pref);
        } else if (pref instanceof CustomRingtonePreference) {
        	updateValueOfRingtonePreference((CustomRingtonePreference) pref);
        }
    }

    /**
     * Same type dispatch as updatePreferenceValue, so each type that is loaded is also saved.
     */
    private void saveValueFromPref(Preference pref) {
    	 if (pref instanceof CheckBoxPreference) {
             saveValueFromCheckBoxPreference((CheckBoxPreference) pref);
         } else if (pref instanceof ListPreference) {
        	 saveValueFromListPreference((ListPreference) pref);
         } else if(pref instanceof EditTextPreference) {
        	 saveValueFromEditTextPreference((EditTextPreference) pref);
         } else if (pref instanceof CustomRingtonePreference) {
         	saveValueFromRingtonePreference((CustomRingtonePreference) pref);
         }
    }

    /**
     * Loads the checked state of a CheckBoxPreference-Object from the ESetting associated to the preference
     * @param pref
     */
    private void updateValueOfCheckBoxPreference(CheckBoxPreference pref) {
    	final String prefKey = pref.getKey();
    	// The load paths use the GUI key without a null check, so every loaded leaf needs a map
    	// entry. The save paths below log and skip a missing one instead.
    	final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);

		pref.setChecked(getBoolValue(guiKey.getTag(), prefKey));
    }

    private void updateValueOfEditTextPreference(EditTextPreference pref) {
    	final String prefKey = pref.getKey();
    	// The stored string becomes the dialog text. A null value is passed straight to setText.
    	final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);

    	pref.setText(getStringValue(guiKey.getTag(), prefKey));
    }

    private void updateValueOfListPreference(ListPreference pref) {
    	final String prefKey = pref.getKey();
    	// If the stored value matches none of the list's entry values, the list shows no
    	// selection.
    	final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);

        pref.setValue(getStringValue(guiKey.getTag(), prefKey));
    }

    private void updateValueOfRingtonePreference(CustomRingtonePreference pref)
    {
    	final String prefKey = pref.getKey();
    	final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);

        String ringtoneUriStr = getStringValue(guiKey.getTag(), prefKey);
    	// True only for a non-null URI string that contains "/external/". Such a URI takes the
    	// permission branch; any other value, including null, is applied directly.
    	boolean ringToneIsNotALegacyToneFromTheSDCard = isExternalStorage( ringtoneUriStr );

    	if( ringToneIsNotALegacyToneFromTheSDCard )
        {

    		// With the read-storage permission granted, the URI is applied at once. Without it,
    		// the URI and preference are kept in fields and the request is shown with an
    		// explanation under id 123. The preference keeps its previous value until
    		// onExplanationDialogResult applies the saved one.
    		if( PermissionHandler.checkPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE" ) )
            {
        		pref.setRingtoneUriStr( ringtoneUriStr );
            }
            else
            {
            	mSavedRingtoneUri = ringtoneUriStr;
            	mSavedRingtonePref = pref;
        		PermissionHandler.requestPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE",
        				123,
        				LocalString.getStr( com.google.android.gms.R.string.tRingtoneFromExtPermMissingExpl ),
        				( MainActivity ) getActivity() );
            }
        }
        else
        {
    		pref.setRingtoneUriStr( ringtoneUriStr );
        }
    }

    private boolean isExternalStorage( String ringTonePath )
    {
    	// Plain substring test, so "/external/" anywhere in the string counts.
    	return ringTonePath != null && ringTonePath.contains( "/external/" );
    }

    private void saveValueFromCheckBoxPreference(CheckBoxPreference pref) {
    	final String prefKey = pref.getKey();
    	final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
        // A missing GUI key is logged and the stored setting is left unchanged.
        if( guiKey == null ) {
            Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
        }
        else {
            setBoolValue(guiKey.getTag(), prefKey, pref.isChecked());
        }
	}

	private void saveValueFromEditTextPreference(EditTextPreference pref) {
		final String prefKey = pref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
        // Same null handling as the checkbox save. The text saved can be null if the preference
        // never had one.
        if( guiKey == null )
            Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
        else
            setStringValue(guiKey.getTag(), prefKey, pref.getText());

	}

	private void saveValueFromListPreference(ListPreference pref) {
		final String prefKey = pref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
        // Saves the selected entry value, not the label shown to the user.
        if( guiKey == null )
            Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
        else
            setStringValue(guiKey.getTag(), prefKey, pref.getValue());
	}

	private void saveValueFromRingtonePreference( CustomRingtonePreference pref)
    {
		final String prefKey = pref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
        // Saves whatever URI the preference holds at this moment.
        if( guiKey == null )
            Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey );
        else
            setStringValue(guiKey.getTag(), prefKey, pref.getRingtoneUriStr());
    }

    private void updateChildPreferenceVisibilities(final PreferenceGroup prefGroup,
                                                   final Map<IGuiKey, EGuiVisibility> visibilities) {
        // A null map ends the pass at once, so nothing is hidden or disabled.
        if (visibilities == null) {
            Log.w(LOG_TAG, "Parameter visibilities is null!");
            return;
        }
        if (prefGroup.getKey() == null) {
            Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" + prefGroup.getTitle());
            // continue anyway :/
        }
        // Backwards, because a Hidden result removes the child from this group while the loop
        // runs.
        for (int i = prefGroup.getPreferenceCount() - 1; i >= 0; --i) {
            final Preference pref = prefGroup.getPreference(i);
            final String prefKey = pref.getKey();
            if (prefKey == null) {
                Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + pref.getTitle());
                continue;
            }

            final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
            // A key missing from the map, or a preference without a GUI key, gives null here and
            // falls back to Enabled with an error log.
            EGuiVisibility eVis = visibilities.get(guiKey);
            if (eVis == null) {
				Log.e(LOG_TAG, "unexpected case: (eVis==null) " + prefKey);
				eVis = EGuiVisibility.Enabled;
			}

            updateVisibilityOfPref(pref, eVis);
            boolean prefEnabled = eVis == EGuiVisibility.Enabled;
            // Children of Readonly or Hidden groups are not visited, so their own entries in the
            // map are never applied.
            if (pref instanceof PreferenceGroup && prefEnabled)
            {
            	updateChildPreferenceVisibilities((PreferenceGroup) pref, visibilities);
            }
        }
        // A category left empty by this pass removes itself. Example: a category whose two
        // children are both Hidden ends with count 0 and is hidden too.
        if (prefGroup.getPreferenceCount() == 0 && prefGroup instanceof PreferenceCategory) {
            this.hidePreference(prefGroup);
        }
    }

    private void updateVisibilityOfPref(Preference pref, EGuiVisibility eVis) {
        if (pref == null) {
            Log.e(LOG_TAG, "unexpected case: pref==null)");
            return;
        }

        // Readonly only disables the preference and keeps it; Hidden removes it through its
        // parent. Enabled does nothing, so it does not re-enable a preference disabled earlier.
        switch (eVis) {
            case Readonly:
                pref.setEnabled(false);
                break;
            case Hidden:
                hidePreference(pref);
                break;
            case Enabled: // no break, it's default
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "pref: SettingsFragmentBase::onPause()");
        // The helper is told about the pause before the fragment's own pause runs.
        if (mBSL != null)
            mBSL.activityPaused();
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {

        doubleTapQuicklyBugWorkaround(preference);

        // is the preference a sub-screen?
        if (preference.getClass() == PreferenceScreen.class) {

            // try to get the list-view and recolor it
            ListView lv = _getListViewFromPreferenceScreen2((PreferenceScreen) preference);
            if (lv != null) {
                ColoringHelper.colorListSelector(lv);
            } else {
                Log.e(LOG_TAG, "ListView could not be found, so preference items on child preference screen could not be recolored");
            }
        }

        // return false so the default click handling still runs
        return false;
    }

    /**
     * Tries to find a ListView in the dialog of a PreferenceScreen<br/>
     * The returned object should not be cached outside the calling method
     * @param pPreferenceScreen a PreferenceScreen object to get the ListView from
     * @return the found ListView, or null if the screen has no dialog or no ListView was found
     */
    private ListView _getListViewFromPreferenceScreen2(final PreferenceScreen pPreferenceScreen) {
    	 final Dialog dialog = pPreferenceScreen.getDialog();
         if (dialog == null) {
			return null;
		}
         final Window window = dialog.getWindow();
         final View decor = window.getDecorView();
         // The decor view is cast to ViewGroup and searched one level at a time for the first
         // ListView.
         final ViewGroup decorGroup = (ViewGroup) decor;

         return _getFirstListViewFromViewGroup(decorGroup);
    }

    /**
     * Gets any ListView from the passed ViewGroup, recursively.
     * @param viewGroup
     * @return a the found ListView, or null if there was no ListView found
     */
    private ListView _getFirstListViewFromViewGroup(ViewGroup viewGroup) {

    	// Direct children are checked before any descent, so a shallow ListView wins over a deeper
    	// one. Example: children [FrameLayout holding ListView A, ListView B] return B.
    	for (int i = 0; i <viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);

            if (view instanceof ListView) {
                return (ListView) view;
            }
        }

    	// Then each child group is searched in order, and the first hit found at any depth is
    	// returned.
    	for (int i = 0; i <viewGroup.getChildCount(); ++i) {
    		final View view = viewGroup.getChildAt(i);

    		if (view instanceof ViewGroup) {
    			final ListView foundLv = _getFirstListViewFromViewGroup((ViewGroup) view);

    			if (foundLv != null) {
    				return foundLv;
    			}
    		}
    	}

    	return null;
    }

    /**
     * Extracts the ListView from the dialog of a given PreferenceScreen, using the view layout of the running API level.<br/>
     * The returned object should not be cached outside the calling method
     * @param pPreferenceScreen the PreferenceScreen object to extract the ListView from
     * @return the found ListView, or null if it could not be found
     */
    private ListView _getListViewFromPreferenceScreen(final PreferenceScreen pPreferenceScreen) {
        final int sdkInt = Build.VERSION.SDK_INT;

        ViewGroup decorViewGroup;

        final Dialog dialog = pPreferenceScreen.getDialog();
        if (dialog == null) {
			return null;
		}

        Window window = dialog.getWindow();
        final View decor = window.getDecorView();
        decorViewGroup = (ViewGroup) ((ViewGroup) decor).getChildAt(0);

        ViewGroup innerViewGroup;

        switch (sdkInt) {

        	case Build.VERSION_CODES.FROYO:
        	case Build.VERSION_CODES.GINGERBREAD:
        	case Build.VERSION_CODES.GINGERBREAD_MR1:
        	case Build.VERSION_CODES.HONEYCOMB:
        	case Build.VERSION_CODES.HONEYCOMB_MR1:
        	case Build.VERSION_CODES.HONEYCOMB_MR2:
                innerViewGroup = (ViewGroup) decorViewGroup.getChildAt(1);
                break;

            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                innerViewGroup = (ViewGroup) decorViewGroup.getChildAt(2);
                break;

        	case Build.VERSION_CODES.JELLY_BEAN:
    		case Build.VERSION_CODES.JELLY_BEAN_MR1:
    		    innerViewGroup = (ViewGroup) ((ViewGroup) decorViewGroup.getChildAt(2)).getChildAt(0);
                break;

    		default:
        	    innerViewGroup = (ViewGroup) ((ViewGroup) decorViewGroup.getChildAt(2)).getChildAt(0);
        	    break;
        }

        if (innerViewGroup == null) {
        	return null;
        }

        View lvCandidate = innerViewGroup.getChildAt(0);
        if (lvCandidate instanceof ListView) {
            return (ListView) lvCandidate;
        }

        return null;
    }

    // Blocks a quick second tap on a clicked preference for a short time
    private void doubleTapQuicklyBugWorkaround(final Preference preference) {
        // Exact class match only. The preference is disabled for 300 ms with shouldDisableView
        // off, so it does not look greyed out. It is then re-enabled and the flag restored; a
        // preference that is already disabled is left alone.
        if (preference.getClass() == Preference.class) {

            if (preference.isEnabled()) {
                final boolean originalDisableView = preference.getShouldDisableView();

                preference.setShouldDisableView(false);

                preference.setEnabled(false);

                // The no-argument Handler binds to the current thread's looper, which here is the
                // thread delivering the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        preference.setShouldDisableView(originalDisableView);
                        preference.setEnabled(true);
                    }
                }, 300L);
            }

        } else if (preference.getClass() == PreferenceScreen.class) {

            // Applies only to subscreens with no fragment name. The placeholder name stays set for
            // 300 ms and the original empty or null value is then put back. Subscreens that
            // already name a fragment are untouched.
            if (TextUtils.isEmpty(preference.getFragment())) {
                // normal key-intent screens
                final String origFragment = preference.getFragment();

                preference.setFragment("fake_fragment_name");

                // set orig fragment again after some time
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        preference.setFragment(origFragment);
                    }
                }, 300L);

            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-applies the layouts and colours to the tree as it is now.
        recolorScreen();
		// Runs after recolorScreen, so a re-raised dialog is not covered by the refreshed screen.
		AlertDialogBringToFront();
	}

	private void AlertDialogBringToFront() {
		Log.d(LOG_TAG, "AlertDialogBringToFront called");

		// Hiding and then showing the open dialog brings it back to the front. Only when no dialog
		// is open does it call showLogSuccess on an existing send-log helper.
		if (mDialog != null && mDialogShowing) {
			mDialog.hide();
			mDialog.show();
		} else if(mBSL != null){
			mBSL.showLogSuccess();
		}
	}

    @Override
    public void onDestroy() {

        // Detaching happens only when the controller was obtained, and it expects mSettingsUiCtrl
        // to have been set by onConnected.
        if (mUiController != null) {
            mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
            mSettingsUiCtrl.detachObserver( this );
        }

        recolorScreen();

        super.onDestroy();
    }

    @Override
    public void onExplanationDialogResult( int id, boolean ok )
    {
        // Only the request id 123 from the ringtone load is handled; any other id is ignored.
        switch( id )
        {
            case 123:

                // On ok the saved URI is applied to the saved preference. The fields are not
                // cleared afterwards.
                if( ok )
                {
                	mSavedRingtonePref.setRingtoneUriStr( mSavedRingtoneUri );
                }

                break;
        }
    }

    @Override
    public void onNewStatusMessage(StatusMessage message) {
        Log.d(LOG_TAG, "SettingsActivityBase::onNewStatusMessage called");

        // A null or blank text is ignored whatever its type.
        if (message.Message == null || message.Message.trim().isEmpty()) {
			return;
		}


        // Only urgent messages are shown; all others are dropped. A send-log message creates the
        // helper on first use and then calls showLogSuccess on it, and any other category opens an
        // alert.
        if (message.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT)
        {
            if (message.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY) {
                if( mBSL == null ) {
                    INotificationsUiController notificationEvents = mUiController.getStatusBarUICBase().getUICtrlEvents();
                    mBSL = new BriaSendLog( getActivity(), mUiController, notificationEvents );
                }

                mBSL.showLogSuccess();
            } else
                showNotificationDialog(message.Title, message.Message);
        }
    }

    public void showNotificationDialog(String title, String message) {
        Log.d(LOG_TAG, "SettingsActivityBase::showNotificationDialog called");

        // Any earlier dialog is dismissed first, so at most one stays open.
        if (mDialog != null) {
			mDialog.dismiss();

		}


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so only OK closes it, and that also clears mDialog and
        // mDialogShowing.
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDialog.dismiss();
                mDialog = null;
                mDialogShowing = false;
            }
        });
        mDialog = builder.create();
        mDialog.show();
        // Set after show, so onResume re-raises the dialog until OK is pressed.
        mDialogShowing = true;
    }

    @Override
    public void onBarStatusMessageChanged(String statusMsg) {

    }

    @Override
    public void onBarStatusPresenceChanged(String statusMsg) {

    }

    @Override
    public void onBarStatusIconChanged(int statusIcon) {

    }

    @Override
    public void onSettingsChanged(Set<ESetting> changes) {
        // Reloads all values but does not re-apply visibilities, so hidden preferences stay
        // hidden.
        updateValues();
        recolorScreen();
    }

    public void setSaveSettingsOnStop(boolean save) {
        // Affects only the next onStop, which then sets the flag back to true.
        mSaveSettingsOnStop = save;
    }

    protected void setBriaSendLog(BriaSendLog aBSL) {
        // The same helper is also handed to the notification controller, so both share one
        // instance. getUIController is used, so this works even before onConnected if the activity
        // is attached.
        mBSL = aBSL;
        IUIController uiCtrl = getUIController();
        INotificationsUiController notificationEvents = uiCtrl.getStatusBarUICBase().getUICtrlEvents();
        notificationEvents.setBriaSendLog(mBSL);
    }

    @Override
    public void onStop() {

        Log.d(LOG_TAG, "pref: SettingsFragmentBase::onStop()");

        // Saving happens before super.onStop, while the preferences are still attached.
        if (mSaveSettingsOnStop) {
            saveValues();
        }

        if (mBSL != null) {
            mBSL.activityStopped();
        }

        super.onStop();
		mIsActive = false;

        //If it was set to false - set it back to true
        mSaveSettingsOnStop = true;
        Log.d(LOG_TAG, "onStop() called");
    }

    protected void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents report) {
        //Need to know if feature Analytics is enable
        boolean featureAnalyticsEnabled = mUiController.getSettingsUICBase().getUICtrlEvents()
                .getBool(ESetting.FeatureAnalytics);
        if (featureAnalyticsEnabled) {
            mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(report);
        }
    }

    /*
     *
     * This function receives the name of the setting to remove form the current visible settings
     * then it removes it and stores it to allow for future retrieval
     * @param c setting to remove
    */
    public void HideSetting(IGuiKey c){
        // The search starts at the root. If the key is not found, nothing is stored and nothing is
        // removed.
        forceHideSetting(getPreferenceScreen(),c.getPrefName());
    }


    /*
     *
     * This function looks up the setting named by c in the saved list
     * and tries to place it back next to the settings that preceded it
     * @param c setting to restore
     * @return true if the setting was found in the saved list
    */
    public boolean restoreHiddenSetting (IGuiKey c){
        if (hiddenSettingsList != null ) {
            for ( int i = 0 ; i < hiddenSettingsList.size(); i++ ) {
                HiddenSettings s = (HiddenSettings) hiddenSettingsList.get(i);
                Log.i(LOG_TAG, "Insert " + s.getSettingName() + " Find prev: " + s.getPrevKey());
                if (TextUtils.equals(s.getSettingName(), c.getPrefName())){
                    // The cursor starts at the hidden key itself, which is no longer in the tree,
                    // so the first attempt usually fails and the cursor steps back. Example: list
                    // [a, b, x] tries x, then b; if b is found, x's preference is re-added. If
                    // index 0 also fails, the loop stops and the entry is still removed.
                    while (!forceRestoreSetting(getPreferenceScreen(),s)){
                        Log.i(LOG_TAG, "Can't find prev: " + s.getPrevKey());
                        if (s.decreasePrevIndex() == false ){
                            Log.i(LOG_TAG, "new prev: NULL"+" return");
                            //no earlier setting left to try
                            break;
                        } else {
                            Log.i(LOG_TAG, "new prev: " + s.getPrevKey());
                        }
                    }
                    // Removing by index inside the loop is fine here because the method returns
                    // right after.
                    hiddenSettingsList.remove( i );
                    return true;
                }
            }
        } else {
            Log.e(LOG_TAG,"no settings forced hidden");
        }
        //setting not found among the hidden settings
        return false;
    }

    /**
     * Keeps the removed preference, the keys of its earlier siblings up to and including its own,
     * and a cursor that walks that list backwards.
     */
    class HiddenSettings{
        private String hiddenSettingName = null;
        private Preference removedPreference = null;
        private ArrayList previousSettingsList = null;
        private int curListIndex = 0;

        public HiddenSettings(String svHiddenSettingName, ArrayList svPreviousSettingsList ,Preference svRemovedPreference){
            previousSettingsList = svPreviousSettingsList;
            removedPreference = svRemovedPreference;
            hiddenSettingName = svHiddenSettingName;
            // The cursor starts at the last entry. forceHideSetting always adds the hidden key
            // before building the entry, so the list is never empty.
            curListIndex = previousSettingsList.size() -1 ;
        }

        public boolean decreasePrevIndex(){
            //cannot advance object beyond its bounds
            if (curListIndex == 0 ){
                return false;
            }
            curListIndex--;
            return true;
        }

        public Preference getPreference(){
            return removedPreference;
        }

        public String getPrevKey(){
            // Returns the key at the cursor. Each call to decreasePrevIndex moves it to an earlier
            // sibling.
            return (String) previousSettingsList.get(curListIndex);
        }

        public String getSettingName(){
            return hiddenSettingName;
        }
    }
}
