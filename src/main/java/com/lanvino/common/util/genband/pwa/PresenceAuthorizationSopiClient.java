package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Presence watcher authorization on the account's SOPI server: puts a watcher (a SIP URI) on the
 * authorized, banned or politely blocked list of the user. Calls block; run them off the main
 * thread.
 */
public class PresenceAuthorizationSopiClient
{
    private static final String LOG_TAG = "PresenceAuthSopiClient";
    private static final int TIMEOUT_MS = 15000;

    public static void addAuthorizedUserRequest(String username, String password, String server, String uri,
            String userAgent, boolean ignoreCertVerify) throws GenbandException
    {
        send("authorizedUsers", username, password, server, uri, userAgent, ignoreCertVerify);
    }

    public static void addBannedUserRequest(String username, String password, String server, String uri,
            String userAgent, boolean ignoreCertVerify) throws GenbandException
    {
        send("bannedUsers", username, password, server, uri, userAgent, ignoreCertVerify);
    }

    public static void addPoliteBlockedUserRequest(String username, String password, String server, String uri,
            String userAgent, boolean ignoreCertVerify) throws GenbandException
    {
        send("politeBlockedUsers", username, password, server, uri, userAgent, ignoreCertVerify);
    }

    /**
     * POSTs "uri=..." to https://server/sopi/presence/{list} with the user's basic credentials.
     */
    private static void send(String list, String username, String password, String server, String uri,
            String userAgent, boolean ignoreCertVerify) throws GenbandException
    {
        if (server == null || server.trim().isEmpty())
            throw new GenbandException("SOPI server is not set");
        String base = server.startsWith("http://") || server.startsWith("https://") ? server : "https://" + server;
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(base + "/sopi/presence/" + list).openConnection();
            BriaSslCertValidationManager.setIgnoreHttpsCert(ignoreCertVerify);
            BriaSslCertValidationManager.setVerifyHttpsCert(conn);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeBytes((username + ":" + password).getBytes("UTF-8")));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = ("uri=" + URLEncoder.encode(uri, "UTF-8")).getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            Log.d(LOG_TAG, list + " request for " + uri + ": " + status);
            if (status < 200 || status >= 300)
                throw new GenbandException("SOPI request failed: HTTP " + status);
        } catch (IOException e)
        {
            throw new GenbandException("SOPI request failed: " + e.getMessage(), e);
        } finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
}
