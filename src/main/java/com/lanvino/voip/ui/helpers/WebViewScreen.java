/*
 * Displays a link as an in-app web page inside the main activity's screen framework. onCreate sets
 * the toolbar title, adds a progress spinner to the toolbar and installs the client. It then loads
 * the link passed as the first element of the screen key's instance id and clears that list. The
 * client shows the spinner while a page loads, and it hands each navigation the page tries to make
 * to an external app through an ACTION_VIEW intent. While the screen is started, the navigation
 * screen is hidden and the announcement is marked read; stopping shows navigation again, and Back
 * steps through web history before the default handling.
 */
package com.lanvino.voip.ui.helpers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class WebViewScreen extends BaseScreen {

    private static final String TAG = WebViewScreen.class.getSimpleName();

    @Inject(col = false, id = R.id.webview_screen_main_webview)
    private WebView mWebView;

    @Inject(id = R.id.screen_toolbar_left)
    private Toolbar mToolbar;

    /**
     * Created in setupProgressBar and placed in the toolbar; the client toggles its visibility.
     */
    private ProgressBar mProgressBar;

    public WebViewScreen(MainActivity a) {
        super(a);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        // Load flags kept per client; mLoadingFinished is reset on every page start.
        boolean mRedirect;
        boolean mLoadingFinished;

        // Marks loading finished unless a redirect is flagged and hides the spinner only in that
        // case; otherwise it clears the redirect flag so that the next finish can hide it.
        public void onPageFinished(WebView view, String url) {
            if (!mRedirect) {
                mLoadingFinished = true;
            }
            if (mLoadingFinished && !mRedirect) {
                mProgressBar.setVisibility(View.GONE);
            }
            else {
                mRedirect = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadingFinished = false;
            // Shown on every page start, so the spinner stays visible until onPageFinished hides
            // it.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // Any link the page tries to follow opens in another app rather than in this WebView,
            // and returning true stops the WebView from loading it; if no app can handle it, the
            // failure is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
            try {
                view.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app can open link!", e);
            }
            return true;
        };
    };
    
    /**
     * Looks up the screen in the navigation container and returns null if it is absent or of
     * another type, so callers check before use.
     */
    private NavigationScreen getNavigationScreen(){
    	BaseScreen navigationBaseScreen = getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        if(navigationBaseScreen instanceof NavigationScreen) {
        	return (NavigationScreen) navigationBaseScreen;
        }
        
        return null;
    }
    
    private void hideNavigation() {
    	NavigationScreen nav = getNavigationScreen();
    	if(nav != null) {
    		nav.hideNavigationScreen();
    	}
    }
    
    private void showNavigation() {
    	NavigationScreen nav = getNavigationScreen();
    	if(nav != null) {
    		nav.showNavigationScreen();
    	}
    }

    private void readSavedState() {
        // The screen key's instance id carries the launch arguments; only a String in slot 0 is
        // used, as the link.
        ArrayList<Object> args = getScreenKey().getScreenInstanceId();

        // Nothing is loaded when no arguments were passed.
        if (args == null || args.isEmpty()) {
            return;
        }

        if (args.get(0) instanceof String) {
            String link = (String) args.get(0);
            try {
                // Decoding serves as a check: if it throws, the link is not loaded and a toast
                // reports the problem.
                Uri.decode(link);
                mWebView.loadUrl(link);
            }
            catch (Exception e) {
                Log.e(TAG, "Could not decode link!", e);
                CustomToast.makeCustText(getMainActivity(), "Invalid link supplied!", Toast.LENGTH_SHORT).show();
            }

        }
        // Clears the arguments after use so they are consumed only once.
        getScreenKey().getScreenInstanceId().clear();
    }

    @Override
    public EScreen getScreen() {
        return EScreen.WebViewScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.webview_screen;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate() {
        super.onCreate();
        // Sets the toolbar title to the announcements string.
        mToolbar.setTitle(com.google.android.gms.R.string.tAnnouncements);

        // The spinner must exist before the client runs, which happens as soon as readSavedState
        // loads a link.
        setupProgressBar();

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // We load the url in screen state
        readSavedState();
    }

    private void setupProgressBar() {
        mProgressBar = new ProgressBar(getMainActivity());
        // Sizes the spinner in device pixels, e.g. with density 2.0 it is 96 by 96 px with 16 px
        // side padding, pinned to the top-end of the toolbar.
        float density = getMainActivity().getResources().getDimension(R.dimen.density_pixel);
        int toolbarHeightPx = (int) (48 * density);
        android.support.v7.widget.Toolbar.LayoutParams layoutParams = new android.support.v7.widget.Toolbar.LayoutParams(
                toolbarHeightPx, toolbarHeightPx, Gravity.TOP | Gravity.END);
        mProgressBar.setLayoutParams(layoutParams);
        int paddingPx = (int) (8 * density);
        mProgressBar.setPadding(paddingPx, 0, paddingPx, 0);

        String defaultBrandColor = Controllers.get().settings.getStr(ESetting.ColorBrandDefault);
        int brandColor = Coloring.get().decodeColor(defaultBrandColor);
        // Tinting an indeterminate progress bar needs API 21; older devices keep the default
        // color.
        if(Build.VERSION.SDK_INT >= 21) {
          ColorStateList colorStateList = ColorStateList.valueOf(brandColor);
            mProgressBar.setIndeterminateTintList(colorStateList);
        }

        mToolbar.addView(mProgressBar);
        // Starts hidden until the first page load begins.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the navigation screen while this screen is visible; onStop shows it again.
        hideNavigation();
        // Marks the announcement read each time the screen starts.
        Controllers.get().ssm.setAnnouncementRead(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        showNavigation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back to return to the previous web page; when there is none, the base class
        // handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
