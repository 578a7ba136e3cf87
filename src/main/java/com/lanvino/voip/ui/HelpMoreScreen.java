/*
 * Shows the help page from the app's bundled assets in a WebView that fills the More tab's frame,
 * with zoom controls and JavaScript enabled. Links inside the page load in the same WebView. Links
 * to the support site instead open outside the app through an ACTION_VIEW intent.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.util.Log;

import java.util.Locale;

class HelpMoreScreen extends MoreScreen{
	/**
	 * mMoreTab can be read here because field initialisers run after the superclass constructor,
	 * which receives moreTab.
	 */
	WebView mWebView = new WebView(mMoreTab.getMainAct());
		
	HelpMoreScreen(MoreTab moreTab) {
		super(moreTab);
		
		mWebView.setLayoutParams(new android.widget.TableLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				// Returning true in both branches means this client handles every link itself
				// instead of leaving it to the WebView's default handling.
				if(url.contains("https://support.vendor.example"))
				{
					// navigate to browser when clicking on the screen
					webView.goBack();
					
					Log.d("URL = " + url);
					
					Uri uri = Uri.parse(url);
					HelpMoreScreen.this.mMoreTab.getMainAct().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					
					return true;
				} 
				webView.loadUrl(url);
				return true;
			}
		});
	};

	@Override
	public EMoreScreen getScreenType() {
		return EMoreScreen.eHelp;
	}

	@Override
	protected void showScreen() {
		Context ctx = mMoreTab.getMainAct();
		
		ctx.getResources().getAssets();
		
		Configuration config = ctx.getResources().getConfiguration();
		Locale curLocale = config.locale;
		// The locale is only logged; the page loaded below is MainHelp.htm whatever the locale.
		String localeStr = (curLocale.toString() );
		String langCode = curLocale.getLanguage();
		Log.d("MoreTab", String.format("showScreen() locale=%s langCode=%s", localeStr, langCode));
		String assetFile = null;
		
		if (assetFile==null) {
			assetFile = "file:///android_asset/MainHelp.htm";
		}
		
		Log.d("MoreTab", "Launching URL '" + assetFile + "' in WebView");
		mWebView.loadUrl(assetFile);
		
		mMoreTab.getFrameLayout().addView(mWebView);
	}
	
	@Override
	public void refresh(){
	}
	
	@Override
	public void onDestroyUI() {};

}
