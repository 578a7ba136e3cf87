package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

/**
 * The cookies shared by the web views and the application's own HTTP requests
 * (android.webkit.CookieManager).
 */
public class CookieUtils
{
    @SuppressWarnings("deprecation")
    public static void createCookieManager(Context context)
    {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * @return the Cookie header value for the address, or null
     */
    public static String getCookies(String url)
    {
        return CookieManager.getInstance().getCookie(url);
    }

    public static void setCookie(String url, String cookie)
    {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    /**
     * Stores the Set-Cookie header values of a response.
     */
    public static void setCookies(String url, List<String> cookies)
    {
        for (String cookie : cookies)
        {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeAllCookies()
    {
        CookieManager.getInstance().removeAllCookie();
    }
}
