package com.lanvino.voip.ui.helpers;

import android.webkit.WebSettings;

/**
 * The web view activity of container (GD) builds: the page leaves no form data, passwords or
 * cache on the device.
 */
public class GoodWebViewActivity extends WebViewActivity {

    @Override
    protected void createWebView() {
        super.createWebView();
        WebSettings settings = mWebView.getSettings();
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
}
