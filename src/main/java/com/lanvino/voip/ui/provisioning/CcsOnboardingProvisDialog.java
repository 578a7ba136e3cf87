package com.lanvino.voip.ui.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;

import java.util.Map;

/**
 * The onboarding (sign-up) page of the provisioning service in a full-screen web view. When the
 * page is done it opens a link of the application's own scheme with the new user name and
 * password; that link goes to MainActivity, which logs in with them. With a "CTN" parameter the
 * onboarding is truncated: the server already knows the number and only its answer is awaited.
 */
public class CcsOnboardingProvisDialog extends ProvisDialogBase {

	private static final String LOG_TAG = "CcsOnboardingProvisDialog";
	private static final String PARAM_CTN = "CTN";

	private final IProvisDialogOwner mProvDlgMgr;
	private final Map<String, String> mParams;
	private final WebView mWebView;
	private final TextView mErrorView;

	public CcsOnboardingProvisDialog(MainActivity mainActivity, IProvisDialogOwner provDlgMgr,
			boolean ignorePreviousErrors, Map<String, String> params) {
		super(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mProvDlgMgr = provDlgMgr;
		mParams = params;
		if (ignorePreviousErrors) {
			mLoginError = "";
		}
		setCancelable(false);

		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mErrorView = new TextView(mainActivity);
		mWebView = new WebView(mainActivity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					return false;
				}
				// the application's own link with the new credentials
				Log.d(LOG_TAG, "onboarding finished with " + scheme + " link");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setClass(mMainActivity, MainActivity.class);
				mMainActivity.startActivity(intent);
				return true;
			}
		});
		layout.addView(mErrorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		refresh();
	}

	public boolean isTruncated() {
		return mParams != null && mParams.containsKey(PARAM_CTN);
	}

	private String getOnboardingUrl() {
		String url = mParams == null ? null : mParams.get(ProvisioningCtrl.ONBOARDINGURLTAG);
		if (url == null || url.length() == 0) {
			url = Controllers.get().provisioning.getCcsOnboardingURL();
		}
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (mParams != null) {
			for (Map.Entry<String, String> param : mParams.entrySet()) {
				if (!ProvisioningCtrl.ONBOARDINGURLTAG.equals(param.getKey())) {
					builder.appendQueryParameter(param.getKey(), param.getValue());
				}
			}
		}
		return builder.build().toString();
	}

	@Override
	public ProvisDialogBase refresh() {
		mErrorView.setText(mLoginError);
		mErrorView.setVisibility(mLoginError.length() > 0 ? TextView.VISIBLE : TextView.GONE);
		String url = getOnboardingUrl();
		if (!url.equals(mWebView.getUrl())) {
			mWebView.loadUrl(url);
		}
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				exitApp();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
