/*
 * Shows an indeterminate progress bar while a login is in progress and reacts to login responses
 * from the featureX observable. The observer is attached in onStart and detached in onStop, and
 * the detach is skipped once Observables has been destroyed. A logged-in response starts
 * MainActivity and clears UiStorage. Any response other than logged in or waiting stores an error
 * message in UiStorage and asks the login flow to show page 0.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

@Layout(R.layout.fragment_login_in)
public class LoggingInFragment extends PageFragmentFeatureX implements IFeatureXCtrlObserver{
	
	private ProgressDialog progressDialog;
	
	@Inject(R.id.fragment_progress_login_progress_bar)
	private ProgressBar mProgressBar;
	@Inject(id = R.id.fragmet_login_in_tv_waitServerResp, fore = ESetting.ColorAboutText)
	private TextView mTvWaitServer;
	
	public LoggingInFragment(){
	}
	
	@SuppressLint("ValidFragment")
	public LoggingInFragment(Context aActivity, ILoginFlow aListener) {
		super(aActivity, aListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Observables.get().featureX.attachObserver(this);
		
		// The brand colour setting is decoded to a colour int, and SRC_IN tints the spinner's
		// drawable with that colour alone.
		int progressBarColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		mProgressBar.setIndeterminate(true);
		mProgressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Observables may already be torn down at stop, and calling get() then is avoided.
		if (!Observables.isDestroyed())
			Observables.get().featureX.detachObserver(this);
	}
	
	public void goToMainActivity() {
		// getActivity() is null once the fragment is detached, and in that case the response is
		// ignored.
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	}

	// 1 means logged in, 2 means still waiting; anything else returns to the login page with an error
	@Override
	public void onLoginResponse(int aResponse) {
		if (aResponse == LOGIN_RESPONSE_LOGGED_IN){
			goToMainActivity();
			// clearAll also removes the page stack that LoginActivity saved, so a later login
			// screen starts fresh.
			UiStorage.get().clearAll();
		}else if (aResponse != LOGIN_RESPONSE_WAITING){
			// The message is saved before switching pages so it is already in storage when page 0
			// starts. Passing false means page 0 is not pushed again onto the back stack.
			UiStorage.get().save("errorMessage", LocalString.getStr(com.google.android.gms.R.string.tProvVerifyUserOrPassword));
			getLoginFlow().changeState(0, false);
		}
	}
}
