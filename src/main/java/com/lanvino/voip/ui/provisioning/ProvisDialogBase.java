package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;

/**
 * A provisioning login dialog (the login form or the onboarding page) with the error it shows.
 */
public abstract class ProvisDialogBase extends Dialog {

	protected final MainActivity mMainActivity;
	protected String mLoginError = "";

	protected ProvisDialogBase(MainActivity mainActivity, int theme) {
		super(mainActivity, theme);
		mMainActivity = mainActivity;
	}

	/**
	 * Shows the current settings and error again.
	 */
	public abstract ProvisDialogBase refresh();

	public void setError(String error) {
		mLoginError = error == null ? "" : error;
	}

	protected void exitApp() {
		dismiss();
		mMainActivity.killActivityAndService();
	}
}
