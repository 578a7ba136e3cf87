/*
 * Each time the page starts, the username field is refilled from the stored provisioning username
 * and the error view is set from UiStorage. A login tap clears the stored error, starts the
 * attempt through the provisioning UI controller and moves the flow on. The server URL always
 * comes from settings rather than from this page, so the user only supplies the name, password and
 * remember-me choice.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.solmetro.gd.R;

/**
 * First page of the login flow: the user enters the provisioning credentials. Logging in hands them
 * to the provisioning UI controller and moves on to the logging-in page; an error of a failed
 * attempt is shown here.
 */
@SuppressLint("ValidFragment")
@Layout(R.layout.provisioning_login)
public class LoginFragment extends PageFragmentFeatureX {

	@Inject(id = R.id.provisioning_login_username, col = false)
	private EditText mUsername;
	@Inject(id = R.id.provisioning_login_password, col = false)
	private EditText mPassword;
	@Inject(id = R.id.provisioning_login_remember_me, col = false)
	private CheckBox mRememberMe;
	@Inject(id = R.id.provisioning_login_error, col = false)
	private TextView mError;
	@Inject(id = R.id.provisioning_login_login_btn, back = ESetting.ColorBrandDefault, fade = true)
	@Clickable
	private Button mLogin;

	public LoginFragment() {
	}

	public LoginFragment(Context aActivity, ILoginFlow aListener) {
		super(aActivity, aListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		mUsername.setText(Controllers.get().settings.getStr(ESetting.ProvisioningUsername));
		// restore may give null when no attempt has failed; TextUtils.isEmpty treats null and ""
		// alike, so the error view is hidden in both cases.
		String error = (String) UiStorage.get().restore("errorMessage");
		mError.setText(error);
		mError.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.provisioning_login_login_btn) {
			// Clearing the stored error before the attempt means that when this page starts again,
			// it shows only an error stored after this tap, not one from an earlier attempt.
			UiStorage.get().clear("errorMessage");
			// Only the username is trimmed; the password is passed exactly as typed.
			BriaVoipService.Instance().getUiController().getProvisioningUICBase().getUICtrlEvents().logIn(
					mUsername.getText().toString().trim(), mPassword.getText().toString(),
					Controllers.get().settings.getStr(ESetting.ProvisioningServerUrl), mRememberMe.isChecked());
			// The flow changes state straight after logIn is called, without waiting for the
			// attempt's outcome.
			getLoginFlow().changeState(1, true);
		}
	}
}
