/*
 * Lets the user edit the app's color settings. Each index of four parallel arrays (setting, label,
 * visibility key, default color resource) describes one color. The constructor checks that their
 * lengths match, reads the stored and default values, and builds the visible list from the entries
 * the client config does not hide. Tapping a row opens a picker dialog, and on dismiss the chosen
 * color may also change related colors before the adapter is refreshed. On stop, every visible
 * color is written back to settings as hex, the status bar is tinted from the nav bar color, and a
 * toast appears if any value differs from what was read at the start.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.customelements.colorpicker.ColorPickerDialog;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.google.android.gms.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ColorPickerScreen extends BaseScreen implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {
	
	/**
	 * The constructor body uses this field without assigning it, so it must already be populated
	 * once the superclass constructor returns.
	 */
	@Inject(back = ESetting.ColorSelection, id = com.solmetro.gd.R.id.color_picker_screen_list)
	public ListView colorList;
	
	/**
	 * Alpha, out of 255, given to the selection and call background colors derived in onDismiss;
	 * 150 leaves them about 59% opaque.
	 */
	private static final int ALPHA = 150;
	
	private MainActivity mMainActivity;
	private ColorPickerDialog mPickerDialog;
	private List<BriaColor> mColors;
	private ColorPickerListAdapter mAdapter;
	
	/**
	 * Index i in mColorSettings, mColorNames, mGuiKeyNames and mDefaultValueIds must describe the
	 * same color, so entries are added or reordered in all four together; the constructor checks
	 * only their lengths, not their order.
	 */
	private ESetting[] mColorSettings = {
			ESetting.ColorBrandDefault, ESetting.ColorBrandTint, ESetting.ColorSelection,
			ESetting.ColorTabBar, ESetting.ColorNavBar, ESetting.ColorAuxNavBar, ESetting.ColorSearchBar,
			ESetting.ColorSegControl, ESetting.ColorPhoneCall, ESetting.ColorPhoneNumberBackground,
			ESetting.ColorPhoneNumberText, ESetting.ColorPhoneBackground, ESetting.ColorPhoneBackgroundExt,
			ESetting.ColorPhoneBackgroundDividers, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection,
	        ESetting.ColorCallKeypadBackground, ESetting.ColorCallText, ESetting.ColorCallBackground, ESetting.ColorAboutText };
    
	/**
	 * String resources used for each row's label, in mColorSettings order.
	 */
	private int[] mColorNames = {
			R.string.tColorBrandDefault, R.string.tColorBrandTint, R.string.tColorSelection,
			R.string.tColorTabBar, R.string.tColorNavBar, R.string.tColorAuxNavBar, R.string.tColorSearchBar,
			R.string.tColorSegControl, R.string.tColorPhoneCall, R.string.tColorPhoneNumberBackground,
			R.string.tColorPhoneNumberText, R.string.tColorPhoneBackground, R.string.tColorPhoneBackgroundExt,
			R.string.tColorPhoneBackgroundDividers, R.string.tColorPhoneText, R.string.tColorPhoneSelection,
			R.string.tColorCallKeypadBackground, R.string.tColorCallText, R.string.tColorCallBackground, R.string.tColorAboutText };
	
	/**
	 * String resources whose text is the key looked up in the client config's GUI visibility to
	 * decide whether a color is listed.
	 */
	private int[] mGuiKeyNames = { 
            R.string.ColorBrandDefault_PrefKey, R.string.ColorBrandTint_PrefKey, R.string.ColorSelection_PrefKey,
            R.string.ColorTabBar_PrefKey, R.string.ColorNavBar_PrefKey, R.string.ColorAuxNavBar_PrefKey, R.string.ColorSearchBar_PrefKey,
            R.string.ColorSegControl_PrefKey, R.string.ColorPhoneCall_PrefKey, R.string.ColorPhoneNumberBackground_PrefKey, R.string.ColorPhoneNumberText_PrefKey,
            R.string.ColorPhoneBackground_PrefKey, R.string.ColorPhoneBackgroundExt_PrefKey, R.string.ColorPhoneBackgroundDividers_PrefKey,
            R.string.ColorPhoneText_PrefKey, R.string.ColorPhoneSelection_PrefKey, R.string.ColorCallKeypadBackground_PrefKey, R.string.ColorCallText_PrefKey, 
            R.string.ColorCallBackground_PrefKey, R.string.ColorAboutText_PrefKey 
    };
	
	/**
	 * Color resources holding each setting's default, which the reset menu item restores.
	 */
	private int[] mDefaultValueIds = {   
			com.solmetro.gd.R.color.DefColorBrandDefault, com.solmetro.gd.R.color.DefColorBrandTint, com.solmetro.gd.R.color.DefColorSelection,
            com.solmetro.gd.R.color.DefColorTabBar, com.solmetro.gd.R.color.DefColorNavBar, com.solmetro.gd.R.color.DefColorAuxNavBar, com.solmetro.gd.R.color.DefColorSearchBar,
            com.solmetro.gd.R.color.DefColorSegControl, com.solmetro.gd.R.color.DefColorPhoneCall, com.solmetro.gd.R.color.DefColorPhoneNumberBackground,
            com.solmetro.gd.R.color.DefColorPhoneNumberText, com.solmetro.gd.R.color.DefColorPhoneBackground, com.solmetro.gd.R.color.DefColorPhoneBackgroundExt,
            com.solmetro.gd.R.color.DefColorPhoneBackgroundDividers, com.solmetro.gd.R.color.DefColorPhoneText, com.solmetro.gd.R.color.DefColorPhoneSelection,
            com.solmetro.gd.R.color.DefColorCallKeypadBackground, com.solmetro.gd.R.color.DefColorCallText, com.solmetro.gd.R.color.DefColorCallBackground, com.solmetro.gd.R.color.DefColorAboutText                                               
        };

	//Actual color values
	private int[] mColorValues = new int[mColorSettings.length]; 
	//Default color values
	private int[] mDefColorValues = new int[mColorSettings.length]; 
	
	public ColorPickerScreen(MainActivity mainActivity) {
		super(mainActivity);
		mMainActivity = mainActivity;
		// Every loop indexes all the arrays by the same i, so a length mismatch fails here instead
		// of throwing an index error later.
		if (mColorSettings.length != mDefaultValueIds.length 
				|| mColorSettings.length != mGuiKeyNames.length 
				|| mColorSettings.length != mColorNames.length) {
			throw new RuntimeException("Color settings mismatch. Check arrays in " + ColorPickerScreen.class.getSimpleName() + ".java");
		}

        // Values must be read before initColorList, which copies them into the color objects.
        initColorValues();

		initColorList();
		colorList.setOnItemClickListener(this);
		mAdapter = new ColorPickerListAdapter(this);
		colorList.setAdapter(mAdapter);
		// Invalidating makes the list redraw from the adapter's current contents.
		mAdapter.notifyDataSetInvalidated();
		
		final TextView title = (TextView) mToolbar.findViewById(com.solmetro.gd.R.id.screen_toolbar_title);
		title.setText(R.string.tSelectColors);
	}
	
	private void initColorList() {
		mColors = new LinkedList<BriaColor>();
		// Entries can be skipped here, so after filtering a list position no longer matches the
		// array index of its setting.
		for (int i = 0; i < mGuiKeyNames.length; i++) {
			String guiKey = mMainActivity.getString(mGuiKeyNames[i]);
			EGuiVisibility vis = ClientConfig.get().getGuiVisibility(guiKey);
			// A color is hidden only when its key has a visibility other than Enabled; a key with
			// no config entry (null) counts as visible.
			if (vis == null || vis == EGuiVisibility.Enabled) {
				// Each entry carries its default, the value read at start, its setting and its
				// label.
				final BriaColor color = new BriaColor(mDefColorValues[i], mColorValues[i], mColorSettings[i], mMainActivity.getString(mColorNames[i]));
				mColors.add(color);
			}
		}
	}
	
	private void initColorValues() {
		//Init actual color values
		for (int i = 0; i < mColorSettings.length; i++) {
			// Stored values are strings decoded by Coloring; onStop writes them back with
			// Integer.toHexString, so opaque red 0xFFFF0000 is saved as "ffff0000".
			mColorValues[i] = Coloring.get().decodeColor(Controllers.get().settings.getStr(mColorSettings[i]));
		}

        // Init default color values
        for (int i = 0; i < mColorSettings.length; i++) {
            mDefColorValues[i] = mMainActivity.getResources().getColor(mDefaultValueIds[i]);
        }
	}
	
	/**
	 * Check if colors are modified or not
	 * @return {@code true} if at least one color has been modified, otherwise {@code false}.
	 */
	private boolean isSettingsChanged() {
		boolean result = false; 
		// Stops at the first visible color whose value differs from the one read at construction;
		// hidden colors are never compared.
		for (int i = 0; i < mColors.size(); i++) {
			// Visible colors may skip settings, so look up the original value by setting
			int settingIndex = Arrays.asList(mColorSettings).indexOf(mColors.get(i).getColorSetting());
			if (mColors.get(i).getValue() != mColorValues[settingIndex]) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected int getLayoutResourceId() {
		return com.solmetro.gd.R.layout.color_picker_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ColorPickerScreen;
	}

	/**
	 * Returns the screen's own list, which the adapter shares, so edits to its colors show once
	 * the adapter is refreshed and notified.
	 */
	public List<BriaColor> getVisibleColors() {
		return mColors;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {}
	
	@Override
	protected void onStart() {
		// Hides the navigation screen while this screen is shown; onStop shows it again.
		super.onStart();
		((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

    @Override
    @SuppressLint("NewApi")
    protected void onStop() {
        super.onStop();

        ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

        // Each visible color is saved on every stop, whether or not it changed; hidden colors keep
        // their stored value.
        for (BriaColor color : mColors) {
            Controllers.get().settings.set(color.getColorSetting(), Integer.toHexString(color.getValue()));

            // Change statusbar color
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                if (color.getColorSetting() == ESetting.ColorNavBar) {
                    final int statusBarColor = Coloring.get().darkenColor(color.getValue());
                    getMainActivity().getWindow().setStatusBarColor(statusBarColor);
                }
            }
        }

        // mPickerDialog is cleared right after dismiss, so a later onDismiss call finds no dialog,
        // skips the chosen-color logic and only refreshes the list.
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }
        
		// The comparison uses the values read when this screen was built, so it reports changes
		// made during this visit even though they were just saved.
		if (isSettingsChanged()) {
			CustomToast.makeCustText(getMainActivity(), R.string.tSettingsUpdated, Toast.LENGTH_LONG).show();
		}
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only a dialog that reports a chosen color triggers the updates below; otherwise the
		// method only clears the dialog and refreshes.
		if (mPickerDialog != null && mPickerDialog.isColorChosen()) {
			final BriaColor newColor = mPickerDialog.getColor();
			int value = newColor.getValue();
			
			// Choosing the brand default also sets the selection color to the same RGB with alpha
			// 150, and the segmented control and phone selection colors to the chosen value; for
			// example, brand 0xFF2060A0 gives selection 0x962060A0.
			if (newColor.getColorSetting() == ESetting.ColorBrandDefault) {
				for (BriaColor color : mColors) {
					if (color.getColorSetting() == ESetting.ColorSelection) {
						color.setValue(Color.argb(
								ALPHA, Color.red(value), Color.green(value), Color.blue(value)));
					} else if (color.getColorSetting() == ESetting.ColorSegControl) {
						color.setValue(value);
					} else if(color.getColorSetting() == ESetting.ColorPhoneSelection) {
						color.setValue(value);
					}
				}
            } else if (newColor.getColorSetting() == ESetting.ColorCallBackground ||
                newColor.getColorSetting() == ESetting.ColorCallKeypadBackground) {
                newColor.setValue(Color.argb(
                        ALPHA, Color.red(value), Color.green(value), Color.blue(value)));
            }
		} 
		
		if( mPickerDialog != null ) {
			mPickerDialog = null;
		}
		
		// The list is fetched again and redrawn so the derived changes appear in the rows.
		mAdapter.refresh();
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index mColors directly, because the adapter serves this same list.
		final BriaColor color = mColors.get(position);
		final ISettingsCtrlActions actions = mMainActivity.getController().getSettingsCtrl().getEvents();
		// Only one picker is open at a time, so taps while a dialog is showing are ignored until
		// onDismiss clears it.
		if (mPickerDialog == null) {
			mPickerDialog = new ColorPickerDialog(mMainActivity, actions, color);
			mPickerDialog.show();
			mPickerDialog.setOnDismissListener(this);
		}
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		if (item.getItemId() == com.solmetro.gd.R.id.miSaveColors ) {
			// Apply only removes the details screen; the values are written to settings in onStop,
			// not here.
			mMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			processed = true;
		} else if (item.getItemId() == com.solmetro.gd.R.id.miResetColors ) {
			// Reset restores only the visible colors, and the new values are saved when the screen
			// stops.
			for (BriaColor color : mColors) {
				color.setValue(color.getDefault());
				mAdapter.refresh();
				mAdapter.notifyDataSetInvalidated();
			}
			processed = true;
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);			
		// Apply appears in the toolbar when there is room, with a check icon recolored for the
		// toolbar, while reset always stays in the overflow menu.
		menu.add(0, com.solmetro.gd.R.id.miSaveColors, 0, R.string.tApplyColors).setIcon(recolorForToolbar(com.solmetro.gd.R.drawable.icon_check)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, com.solmetro.gd.R.id.miResetColors, 0, R.string.tResetColors).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
}
