/*
 * Extends Volley's URL-connection stack to handle cookies and headers around each request.
 * createConnection turns off redirects and parks the new connection in a per-instance ThreadLocal.
 * performRequest runs on the same thread: it adds Cookie, Accept-Language and User-Agent headers,
 * logs all headers with credentials masked, sets a 59-second timeout and retries once on failure.
 * It then takes the parked connection back to log the response headers and save any Set-Cookie
 * values through CookieUtils.
 */
package com.lanvino.common.util.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;

public class HurlStack extends com.android.volley.toolbox.HurlStack {

	private static final String LOG_TAG = "HttpRequestManager - HurlStack";

	String mUserAgent;	
	/**
	 * Hands the connection from createConnection to performRequest on the same thread; it is
	 * cleared after each request so a pooled thread never sees a previous request's connection.
	 */
	private final ThreadLocal<HttpURLConnection> mThreadConnection = new ThreadLocal<HttpURLConnection>();

	private static final int SOCKET_TIMEOUT = 59000; // 59 seconds

	public HurlStack(String aUserAgent) {
		super();

		mUserAgent = aUserAgent;
	}

	public HurlStack(String aUserAgent, UrlRewriter aURLRewriter,
			SSLSocketFactory aSSLSocketFactory) {
		super(aURLRewriter, aSSLSocketFactory);

		mUserAgent = aUserAgent;
	}

	@Override
	protected HttpURLConnection createConnection(URL aUrl) throws IOException {
		HttpURLConnection lConnection = super.createConnection(aUrl);
		// Redirects are not followed automatically
		lConnection.setInstanceFollowRedirects(false);
		// On a retry the second connection overwrites the first here, so the response headers are
		// read from the last attempt.
		mThreadConnection.set(lConnection);

		return lConnection;
	}

	// Hides values of headers that carry credentials
	private static String headerValueForLog(String aName, String aValue) {
		// Names match without regard to case; a null name, which HttpURLConnection uses for the
		// status line, passes its value through unmasked.
		if (aName != null && (aName.equalsIgnoreCase("Cookie")
				|| aName.equalsIgnoreCase("Set-Cookie")
				|| aName.equalsIgnoreCase("Authorization"))) {
			return "***";
		}
		return aValue;
	}

	@Override
	public HttpResponse performRequest(Request<?> aRequest,
			Map<String, String> aAdditionalHeaders) throws IOException,
			AuthFailureError {

		HttpResponse ret = null;

		// Stored cookies are added only when the request did not set its own Cookie header, and
		// they are written into the caller's header map.
		if (!aRequest.getHeaders().containsKey("Cookie")) {
			String lCookies = CookieUtils.getCookies(aRequest.getUrl());

			aAdditionalHeaders.put("Cookie", lCookies);

			Log.v(LOG_TAG, "Adding Cookie for request "
					+ aRequest.getUrl());
		} else {
			Log.v(LOG_TAG,
					"Cookie already added for request "
							+ aRequest.getUrl());
		}

		aAdditionalHeaders.put("Accept-Language", Locale.getDefault()
				.getLanguage());
		aAdditionalHeaders.put("User-Agent", mUserAgent);

		Log.v(LOG_TAG, "Request Headers:");

		for (Map.Entry<String, String> entry : aRequest.getHeaders().entrySet()) {
			Log.v(LOG_TAG, "HEADER: " + entry.getKey() + ": "
					+ headerValueForLog(entry.getKey(), entry.getValue()));
		}

		for (Map.Entry<String, String> entry : aAdditionalHeaders.entrySet()) {
			Log.v(LOG_TAG, "HEADER: " + entry.getKey() + ": "
					+ headerValueForLog(entry.getKey(), entry.getValue()));
		}

		if (aRequest.getBody() != null) {
			Log.v(LOG_TAG, "HEADER: Content-Type: "
					+ aRequest.getBodyContentType());
		}

		// Set socket timeout for this request
		aRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));

		// One retry
		try {
			ret = super.performRequest(aRequest, aAdditionalHeaders);
		} catch (IOException e) {
			Log.w(LOG_TAG,
					"Retrying request after error:");
			Log.w(LOG_TAG, e.getMessage(), e);

			// A second IOException or IllegalStateException thrown by the retry is not caught and
			// reaches the caller.
			ret = super.performRequest(aRequest, aAdditionalHeaders);
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG,
					"Retrying request after error:");
			Log.w(LOG_TAG, e.getMessage(), e);

			ret = super.performRequest(aRequest, aAdditionalHeaders);
		}

		HttpURLConnection lConnection = mThreadConnection.get();
		mThreadConnection.remove();

		try {
			if (lConnection != null) {
				Map<String, List<String>> headers = lConnection
						.getHeaderFields();

				if (headers != null) {
					Log.v(LOG_TAG, "Response Headers:");

					for (Map.Entry<String, List<String>> entry : headers
							.entrySet()) {
						for (String hdrValue : entry.getValue()) {
							Log.v(LOG_TAG, "HEADER: " + entry.getKey() + ": "
									+ headerValueForLog(entry.getKey(), hdrValue));
						}
					}

					// Store cookies
					List<String> cookies = headers.get("Set-Cookie");

					// The header map is searched with the exact key Set-Cookie, and all values
					// under it go to the cookie store together.
					if (cookies != null) {
						CookieUtils.setCookies(aRequest.getUrl(), cookies);
					}
				}
			}
		} catch (Exception e) {
			// Not important if cookie extraction fails
		}

		// Any failure while reading the response headers or storing cookies is swallowed, so the
		// response is returned either way.
		return ret;
	}
}
