/*
 * Holds one process-wide switch, set by setIgnoreHttpsCert and read by setVerifyHttpsCert for each
 * connection. With the switch on and an HTTPS connection, that connection gets its own TLS socket
 * factory, whose trust manager accepts every server chain, and a host name verifier that accepts
 * every name. In every other case the connection is left as it was.
 */
package com.lanvino.common.util.https;

import com.lanvino.common.util.Log;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Whether HTTPS connections check the server certificate (setting VerifyHttpsCert). When checks
 * are off, setVerifyHttpsCert makes a connection accept any certificate and host name.
 */
public class BriaSslCertValidationManager
{
    private static final String LOG_TAG = "BriaSslCertValidation";
    /**
     * Volatile so that a value set on one thread is seen by threads that open connections later.
     */
    private static volatile boolean sIgnoreHttpsCert;

    public static void setIgnoreHttpsCert(boolean ignore)
    {
        sIgnoreHttpsCert = ignore;
    }

    /**
     * Applies the current choice to a connection before it connects; plain HTTP is left alone.
     */
    public static void setVerifyHttpsCert(HttpURLConnection connection)
    {
        if (!sIgnoreHttpsCert || !(connection instanceof HttpsURLConnection))
            return;
        HttpsURLConnection https = (HttpsURLConnection) connection;
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            https.setSSLSocketFactory(context.getSocketFactory());
            https.setHostnameVerifier(new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostname, SSLSession session)
                {
                    return true;
                }
            });
        } catch (GeneralSecurityException e)
        {
            // If the TLS context cannot be built, the socket factory and verifier are never set,
            // so the connection keeps its default checks.
            Log.e(LOG_TAG, "Cannot turn off certificate checks", e);
        }
    }
}
