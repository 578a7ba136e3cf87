/*
 * Preference screen for choosing the phone foreground color, with Apply and Reset buttons that
 * each open a confirmation dialog. When the UI controller connects, onConnected copies the stored
 * color setting into the default SharedPreferences under the color's key, which the picker edits.
 * Confirming Apply writes that preference back to the setting as a hex string; confirming Reset
 * writes the setting's default value.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class CustomColorPickerPreferenceActivity extends
		BriaPreferenceActivity<BriaVoipService, IUIController> implements
		OnClickListener {
	private final static String LOG_TAG = "CustomColorPickerPreferenceActivity";
	/**
	 * Static, so it outlives one instance of this activity within the process; Apply sets it true,
	 * Reset sets it false, and onCreate uses it to enable the Reset button.
	 */
	private static boolean isEnableResetColorBtn = false;

	private IUIController mUiController;
	private ISettingsUiCtrlActions mSettingsUiCtrl;

	private SharedPreferences mSharedPreferences;
	private Button mResetColorBtn;
	private Button mApplyColorBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The window feature and theme are set before super.onCreate and setContentView, as
		// Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utils.isSamsungP1000())
			setTheme(R.style.SamsungP1000PrefActTheme);
		else
			setTheme(R.style.CustomTheme);

		Log.d(LOG_TAG, "CustomColorPickerPreferenceActivity::onCreate()");

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.custom_colors);

		setContentView(R.layout.color_list);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mResetColorBtn = (Button) findViewById(R.id.color_reset_btn);
		mResetColorBtn.setOnClickListener(this);
		mResetColorBtn.setEnabled(isEnableResetColorBtn);

		mApplyColorBtn = (Button) findViewById(R.id.color_apply_btn);
		mApplyColorBtn.setOnClickListener(this);
		mApplyColorBtn.setEnabled(false);
	}

	@Override
	protected void onConnected(IUIController uiController) {
		mUiController = uiController;

		mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		final SharedPreferences.Editor editor = mSharedPreferences.edit();

		// The setting string is parsed to an ARGB int so the preference starts from the color the
		// phone uses now; commit writes it synchronously.
		int color = ColorPickerPreference.convertToColorInt(mSettingsUiCtrl
				.getStr(ESetting.PhoneForegroundColor));
		editor.putInt(getString(R.string.PhoneForegroundColor_PrefKey), color);

		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		// The clicked button's id doubles as the dialog id, which onCreateDialog uses to pick its
		// strings; Android's managed dialogs create each id once per activity and then reuse it.
		showDialog(v.getId());
	}

	/**
	 * Reads the button labels from this activity's resources. Both answers
	 * close the activity.
	 */
	protected Dialog onCreateDialog(int id) {

		String title = null;
		String msg = null;

		if (id == R.id.color_apply_btn) {
			title = getString(R.string.tApplyColorTitle);
			msg = getString(R.string.tApplyColorMessage);
		} else if (id == R.id.color_reset_btn) {
			title = getString(R.string.tResetColorTitle);
			msg = getString(R.string.tResetColorMessage);
		}
		// id of the button that opened this dialog
		final int btnId = id;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg).setCancelable(false)
				.setNegativeButton(getString(R.string.tNo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								CustomColorPickerPreferenceActivity.this.finish();
							}
						})
				.setPositiveButton(getString(R.string.tOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// applyColor runs before the dialog closes and the activity
								// finishes, using the button id captured above.
								applyColor(btnId);
								dialog.cancel();
								CustomColorPickerPreferenceActivity.this.finish();
							}
						});

		return builder.create();
	}

	private void applyColor(int id) {
		if (id == R.id.color_apply_btn) {
			// Nothing happens before onConnected has run, since the controller reference is still
			// null.
			if (mSettingsUiCtrl != null) {
				// Stored as lowercase hex of the ARGB int: 0xFF3366CC becomes "ff3366cc".
				String color = Integer.toHexString(mSharedPreferences.getInt(
						getString(R.string.PhoneForegroundColor_PrefKey), -100));
				mSettingsUiCtrl.set(ESetting.PhoneForegroundColor, color);
				isEnableResetColorBtn = true;
			}
		} else if (id == R.id.color_reset_btn) {
			if (mSettingsUiCtrl != null) {
				// Reset takes the setting's default value, already a string, and stores it
				// unchanged.
				String color = mSettingsUiCtrl.getDefaultValues().getStr(
						ESetting.PhoneForegroundColor);
				mSettingsUiCtrl.set(ESetting.PhoneForegroundColor, color);
				isEnableResetColorBtn = false;
			}
		}
	}

	public Button getResetColorButton() {
		return mResetColorBtn;
	}

	public Button getApplyColorButton() {
		return mApplyColorBtn;
	}
}
