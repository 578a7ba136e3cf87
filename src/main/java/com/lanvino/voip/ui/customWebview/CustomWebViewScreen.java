/*
 * Screen that hosts the shared WebView component for one URL and page title and shows load
 * progress in a progress bar. When a page finishes loading, it passes the result to call
 * management and, if the E911 address feature setting is on, to the E911 controller. The
 * constructor sets an embedded-browser cookie for the URL before the first load. HTTP auth
 * requests are answered from stored provisioning credentials only while provisioning reports a
 * logged-in state. The back key closes the screen through the web view UI controller.
 */
package com.lanvino.voip.ui.customWebview;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;

public class CustomWebViewScreen extends BaseScreen implements IWebViewListener {
	private static final String LOG_TAG = "CustomWebViewDetailsScreen"; 
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IProvisioningUiCtrlActions mProvisioningUiCtrl;
	private IE911AddressManagementUICtrlActions mE911UICtrl;
	private ICallManagementUICtrlActions mCallManagementUICtrl;
	private IWebViewUICtrlEvents mWebViewUICtrl;
	
	
	/**
	 * Replaced by the constructor argument; refresh reloads this same URL.
	 */
	private String mUrl = "";
	
	public CustomWebViewScreen(MainActivity aMainActivity, String aUrl, String aTitle) {
		super(aMainActivity);
		
		mMainActivity = aMainActivity;
		
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvisioningUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
		// The E911 controller is fetched only when this setting is on; otherwise it stays null,
		// and onPageFinished skips it.
		if(mSettingsUiCtrl.getBool(ESetting.FeatureRogersE911Address)){
			mE911UICtrl = mMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
		}
		mCallManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
		mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
		

		mUrl = aUrl;

		// Setup browser layout
		mWebView = (WebView) getScreenLayout().findViewById(R.id.custom_web_view);
		// The web view takes its controller from the voip service singleton at construction time.
		mWebView.setController(BriaVoipService.Instance().GetController());
		mWebView.setPageTitle(aTitle);
		mWebView.setWebViewListener(this);
		
		// Set before refreshUrl below so that the first request already carries embeddedbrowser=1.
		CookieUtils.setCookie(this.mUrl, "embeddedbrowser=1");
		
		// The progress bar is looked up before the load starts because the page callbacks write to
		// mProgress.
		mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.custom_webview_progressBar);
		mWebView.refreshUrl(mUrl);
	}

	public void refresh() {
		mWebView.refreshUrl(mUrl);
	}

	/**
	 * Only the back key is consumed; every other key returns false so the caller can handle it.
	 */
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
		// Back button handling
		boolean isHandled = false;
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			mWebViewUICtrl.removeWebView(mMainActivity, this);
			isHandled = true;
		}
		return isHandled;
	}

	public void onPageLoadProgress(int aPercentage) {
		// Exactly 100 hides the bar, and any other value shows it; for example, 40 shows the bar
		// at 40.
		if(aPercentage == 100)
			mProgress.setVisibility(View.GONE);
		else
			mProgress.setVisibility(View.VISIBLE);
		
		mProgress.setProgress(aPercentage);
	}

	@Override
	public void onPageStarted(String aUrl) {
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setProgress(0);
	}

	@Override
	public void onPageFinished(String aUrl, String aPageTitle) {
		mProgress.setVisibility(View.GONE);
		// Finish and error both hide the bar and set it to 100, so the next onPageStarted shows it
		// again from 0.
		mProgress.setProgress(100);
		
		mCallManagementUICtrl.webViewFinishedLoading(aUrl, aPageTitle);
		if(mE911UICtrl != null){
			mE911UICtrl.webViewFinishedLoading(aUrl, aPageTitle);
		}
	}

	@Override
	public boolean onPageError() {
		mProgress.setVisibility(View.GONE);
		mProgress.setProgress(100);

		return false;
	}

	@Override
	public HttpRequestParams handleHTTPAuth(String aUrl) {
		// Stays null unless the user is logged in and a password is stored; it is also null when
		// building the parameters throws, which is logged and swallowed.
		HttpRequestParams authParams = null;
		if (EProvisioningLoginState.LoggedIn == mProvisioningUiCtrl.getLoginState())
		{
			// The auth URL is the base setting with the path setting appended as is; for example,
			// base ".../api" and path "/login" give ".../api/login".
			String authUrl = mSettingsUiCtrl.getStr(ESetting.CustomPostAuthBaseURL) + mSettingsUiCtrl.getStr(ESetting.CustomPostAuthPathToPOST);
			String username = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
			String password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
			
			if (!TextUtils.isEmpty(password)) {
				try
				{
					authParams = HttpAuthUtil.getRogersWebViewAuthParams(aUrl, authUrl, username, password);
				}
				catch(Exception e)
				{
					Log.w(LOG_TAG, "Could not generate auth parameters for Rogers",e);
				}
			}
		}
		return authParams;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.custom_webview_details_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CustomWebViewScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	/**
	 * Nothing is saved; after a restore the URL and title come only from the constructor
	 * arguments.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
	
	@Override
	public void onRedirect(String aUrl) {}
	
	@Override
	public boolean shouldOverrideUrlLoading(String aURL){
		return false;
	}

	private WebView mWebView;
	private ProgressBar mProgress;
	private MainActivity mMainActivity;
}
