/*
 * Shows a web page in a full-screen activity whose URL and optional credentials arrive as intent
 * extras. onCreate builds the WebView through the overridable createWebView, and then
 * customizeWebView configures it. customizeWebView installs a client that declines HTTP auth
 * challenges, certificate errors, form resubmission and excess redirects. It then either loads the
 * URL with GET or POSTs the username and password as a form. The call order matters because
 * customizeWebView uses mWebView, so createWebView must run first. The back key walks WebView
 * history before closing, and getIntentClass picks this class or a subclass depending on the build
 * type.
 */
package com.lanvino.voip.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * WebView screen for Application.
 *
 */
public class WebViewActivity extends Activity {

    private static final String  LOG_TAG = "WebViewActivity";

    /**
     * Created by createWebView and set up in customizeWebView; a subclass can supply its own
     * instance by overriding createWebView.
     */
    protected WebView mWebView;

    /**
     * Percent-encodes a form field as UTF-8 so characters such as & and = cannot split the POST
     * body, e.g. "a b&c" becomes "a+b%26c"; a null value becomes the text "null" through
     * String.valueOf, and if UTF-8 is reported unsupported the raw text is returned.
     */
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    private void customizeWebView() {
        mWebView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient( new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Sends the dontResend message so a page asking for a POST resubmission is not
                // posted again.
                dontResend.sendToTarget();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Cancels every HTTP auth challenge; credentials only reach the server through the
                // form POST further down.
                handler.cancel();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of proceeding.
                handler.cancel();
            }



            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                // Stops loading once the redirect limit is reached.
                cancelMsg.sendToTarget();
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow links itself, so navigation stays inside
                // this activity.
                return false;
            }
        });

        setContentView(mWebView);

        Intent intent = getIntent();
        // Reads webview_url, webview_username and webview_password from the launching intent's
        // extras.
        Bundle b = intent.getExtras();

        String url = b.getString("webview_url");
        String user = b.getString("webview_username");
        String pass = b.getString("webview_password");

        if (url != null && !url.startsWith("http://") && !url.startsWith("https://"))
            url = "https://" + url;

        Log.d(LOG_TAG, "URL: " + url);

        // An empty or missing username means a plain GET; otherwise both fields are sent as a
        // url-encoded body, e.g. username=a%26b&password=c.
        if (user == null || user.equals("")) {
            mWebView.loadUrl(url);
        }
        else {
            String postData = "username=" + encodeFormValue(user) + "&password=" + encodeFormValue(pass);
            mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        }
        
        // Reports the WEB activity and the intent action to the UI controller, only when both the
        // service and its controller exist.
        if(BriaVoipService.Instance() != null && 
           BriaVoipService.Instance().getUiController() != null) {
        	BriaVoipService.Instance().getUiController().setStartedActivity(IUIController.EBriaActivity.WEB, getIntent().getAction());
        }
    }

    /**
     * Callers launch whichever class this returns, so the variant matching the build type is
     * started.
     */
    public static Class<? extends WebViewActivity> getIntentClass() {
        return Utils.isGoodDynamicsBuild() ? GoodWebViewActivity.class : WebViewActivity.class;
    }

    /**
     * Hook for subclasses; it must leave mWebView non-null before customizeWebView runs.
     */
    protected void createWebView() {
        mWebView = new WebView(this);
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and only closes the activity when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack() == true) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        Log.d(LOG_TAG, "WebViewActivity::onCreate()");
        super.onCreate(icicle);

        createWebView();

        customizeWebView();
    }
}
