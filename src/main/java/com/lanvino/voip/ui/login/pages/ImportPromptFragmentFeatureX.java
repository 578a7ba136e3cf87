/*
 * Login-flow page with accept and decline buttons that the framework injects and registers for
 * clicks through field annotations. onClick passes every click to the superclass first and then
 * handles only decline here. Decline opens MainActivity with a settings action string.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

@SuppressLint("ValidFragment")
@Layout(R.layout.fragment_import_featurex)
public class ImportPromptFragmentFeatureX extends PageFragmentFeatureX {

	@Inject(id = R.id.featurex_import_accept, col = false)
	@Clickable
	private Button mAccept;
	@Inject(id = R.id.featurex_import_decline, col = false)
	@Clickable
	private Button mDecline;
	
	private AppCompatDialog mDialog;
	
	/**
	 * Public no-argument constructor that the Android framework uses when it recreates the
	 * fragment; the two-argument one is for the login flow.
	 */
	public ImportPromptFragmentFeatureX(){
	}
	
	public ImportPromptFragmentFeatureX(Context aActivity, ILoginFlow aListener) {
		super(aActivity, aListener);
	}
	
	@Override
    public void onStart() {
        super.onStart();
	}
	
	@Override
	public void onClick(final View aButton) {
		super.onClick(aButton);
		
		// Only decline has its own handling here; accept is left to whatever the superclass
		// onClick does.
		switch(aButton.getId()){
		
		case R.id.featurex_import_decline:
			goToSettingsScreen();
			break;
		}
	}
	
	private void goToSettingsScreen(){
		Intent prefsIntent = new Intent();
		prefsIntent.setClass(getContext(), MainActivity.class);
		// The screen to open is signalled only through this custom action string; the intent
		// carries no extras.
		prefsIntent.setAction("ACTION_WIDGET_SMP_SETTINGS");
		startActivity(prefsIntent);
	}
	
	private void showProgressDialog(){
		
		mDialog = new AppCompatDialog(getActivity());
		mDialog.setOwnerActivity(getActivity());
		mDialog.setContentView(R.layout.dialog_shutting_down);
		mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
	}
}
