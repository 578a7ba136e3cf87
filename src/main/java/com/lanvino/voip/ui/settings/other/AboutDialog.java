package com.lanvino.voip.ui.settings.other;

import android.app.Dialog;
import android.view.Window;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.settings.about.AboutScreen;

/**
 * Shows the about information (version, licence type, copyrights, links) of the about screen in a
 * dialog over the current screen.
 */
public class AboutDialog {
	private final MainActivity mActivity;

	public AboutDialog(MainActivity activity) {
		mActivity = activity;
	}

	public void showAboutDialog() {
		Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AboutScreen screen = new AboutScreen(mActivity);
		dialog.setContentView(screen.getScreenLayout());
		screen.onStart();
		mActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(dialog);
	}
}
