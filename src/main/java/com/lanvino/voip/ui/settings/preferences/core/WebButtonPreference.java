/*
 * Opens WebViewActivity when the button is clicked, passing along a URL, username and password.
 * The URL can come from the XML url attribute or from setUrl. The username and password are set
 * only through their setters. Nothing is persisted.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.helpers.WebViewActivity;

/**
 * Provides an URL, Username and Password to display in a WebView in 
 * WebViewActivity.
 */
public class WebButtonPreference extends ButtonPreference
{
    private String mUrl;
    private String mUsername;
    private String mPassword;
    
    public String getPassword ()
    {
        return mPassword;
    }
    
    public String getUrl ()
    {
        return mUrl;
    }
    
    public String getUsername ()
    {
        return mUsername;
    }
    
    
    
    public WebButtonPreference(Context context) {
        this(context, null);
    }

    public WebButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the URL is read from XML attributes, and the TypedArray is recycled right after that
     * read. The username and password stay null until they are set in code.
     */
    public WebButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebButtonPreference);
        mUrl = a.getString(R.styleable.WebButtonPreference_url);
        a.recycle();
    }
    
    /**
     * The values go into the extras under the keys webview_url, webview_username and
     * webview_password. Fields that were never set are passed as null.
     */
    @Override
    protected void onClick ()
    {
        final Intent WebView = new Intent(getContext(), WebViewActivity.getIntentClass());
        final Bundle b = new Bundle();
        b.putString("webview_url", mUrl);
        b.putString("webview_username", mUsername);
        b.putString("webview_password", mPassword);
        WebView.putExtras(b);
        getContext().startActivity(WebView);
        
    }
    
    @Override
    protected boolean shouldPersist ()
    {
        return false;
    }
    
    public void setPassword (String password)
    {
        this.mPassword = password;
    }
    
    public void setUrl (String url)
    {
        this.mUrl = url;
    }
    
    public void setUsername (String username)
    {
        this.mUsername = username;
    }
}
