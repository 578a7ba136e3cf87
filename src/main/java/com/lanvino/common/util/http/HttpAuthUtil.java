package com.lanvino.common.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the log-in posts that let an embedded web page open already signed in.
 */
public class HttpAuthUtil
{
    /**
     * A form post of the user's credentials to the carrier's authentication address, which then
     * forwards to the page asked for (targetUrl).
     */
    public static HttpRequestParams getRogersWebViewAuthParams(String targetUrl, String authUrl, String username,
            String password) throws UnsupportedEncodingException
    {
        String body = "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&targetUrl=" + URLEncoder.encode(targetUrl, "UTF-8");
        return new HttpRequestParams(authUrl, body.getBytes("UTF-8"));
    }
}
