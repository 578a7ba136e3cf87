package com.lanvino.common.ui.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.http.HttpRequestParams;

/**
 * The app's web view: tells an {@link IWebViewListener} how pages load, lets it log in before a
 * page is shown, and checks HTTPS certificates unless the settings turn that off.
 */
public class WebView extends android.webkit.WebView {
	private IWebViewListener mListener;
	private IController mController;
	private String mPageTitle;

	public WebView(Context context) {
		this(context, null);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new Client());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				if (mListener != null) {
					mListener.onPageLoadProgress(newProgress);
				}
			}
		});
	}

	/** the controller whose settings decide on certificate checks */
	public void setController(IController controller) {
		mController = controller;
	}

	/** the title told to the listener for pages that have none */
	public void setPageTitle(String pageTitle) {
		mPageTitle = pageTitle;
	}

	public void setWebViewListener(IWebViewListener listener) {
		mListener = listener;
	}

	/** Loads the url, after the listener's login request when it has one. */
	public void refreshUrl(String url) {
		HttpRequestParams auth = mListener == null ? null : mListener.handleHTTPAuth(url);
		if (auth != null) {
			postUrl(auth.getUrl(), auth.getPostData());
		} else {
			loadUrl(url);
		}
	}

	private class Client extends WebViewClient {
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			if (mListener != null) {
				mListener.onPageStarted(url);
			}
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			if (mListener != null) {
				mListener.onPageFinished(url, TextUtils.isEmpty(view.getTitle()) ? mPageTitle : view.getTitle());
			}
		}

		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			if (mListener != null) {
				mListener.onPageError();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			if (mListener == null) {
				return false;
			}
			mListener.onRedirect(url);
			return mListener.shouldOverrideUrlLoading(url);
		}

		@Override
		public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
			boolean verify = mController == null
					|| mController.getSettingsCtrl().getEvents().getBool(ESetting.VerifyHttpsCert);
			if (verify) {
				handler.cancel();
			} else {
				handler.proceed();
			}
		}
	}
}
