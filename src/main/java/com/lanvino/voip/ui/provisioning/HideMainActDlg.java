package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;
import android.view.View;

import com.lanvino.voip.ui.MainActivity;

/**
 * An empty full-screen dialog that covers the main window while nobody is logged in at the
 * provisioning server. Back sends the application to the background.
 */
public class HideMainActDlg extends Dialog {

	private final MainActivity mMainActivity;

	public HideMainActDlg(MainActivity mainActivity) {
		super(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mMainActivity = mainActivity;
		setContentView(new View(mainActivity));
		setCancelable(false);
	}

	@Override
	public void onBackPressed() {
		mMainActivity.moveTaskToBack(true);
	}
}
