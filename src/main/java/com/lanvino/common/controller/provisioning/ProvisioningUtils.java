/*
 * Builds the XML request and posts it with HttpURLConnection, returning the status code and the
 * body text. It has only static members and a private constructor. ProvisioningCtrl calls post
 * from its own background thread.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the provisioning server: an XML document posted to the server URL, answered with
 * provisioning XML (or, from a DMS server, key=value lines).
 */
public final class ProvisioningUtils {

	private static final String LOG_TAG = "ProvisioningUtils";
	/**
	 * Allows up to 5 redirects, so at most 6 connections in all.
	 */
	private static final int MAX_REDIRECTS = 5;
	/**
	 * Applies to connecting and to reading, each separately.
	 */
	private static final int TIMEOUT_MS = 30000;

	/** Kind of request; its name is the element of the request document. */
	public enum EProvType {
		LOGIN("login"),
		REGISTER("register"),
		REFRESH("refresh");

		private final String mElement;

		EProvType(String element) {
			mElement = element;
		}

		public String getElement() {
			return mElement;
		}
	}

	public static class Response {
		public final int code;
		/**
		 * Empty unless the status was 200. Each line read is joined with '\n', so the text always
		 * ends with a newline.
		 */
		public final String body;

		Response(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private ProvisioningUtils() {
	}

	/**
	 * '&' is replaced first so the entities added afterwards are not escaped twice; "a<b" becomes
	 * "a&lt;b". Null becomes "".
	 */
	static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;");
	}

	/**
	 * @param pushId the push registration id, sent with REGISTER requests
	 */
	static String buildRequest(EProvType type, String user, String password, String spid, String pushId) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<cpc_mobile version=\"1.0\">\n");
		sb.append(" <").append(type.getElement()).append('\n');
		sb.append("   user=\"").append(escapeXml(user)).append("\"\n");
		sb.append("   password=\"").append(escapeXml(password)).append("\"\n");
		sb.append("   man=\"Android\"\n");
		sb.append("   device=\"").append(escapeXml(Utils.getDeviceModel())).append("\"\n");
		sb.append("   os=\"").append(escapeXml(android.os.Build.VERSION.RELEASE)).append("\"\n");
		sb.append("   uuid=\"").append(escapeXml(Utils.getDeviceId())).append("\"\n");
		sb.append("   spid=\"").append(escapeXml(spid)).append("\"\n");
		// Sent only when a non-empty push id is known.
		if (pushId != null && pushId.length() > 0) {
			sb.append("   push_id=\"").append(escapeXml(pushId)).append("\"\n");
		}
		sb.append("   build=\"").append(escapeXml(Utils.getFullVersion())).append("\" />\n");
		sb.append("</cpc_mobile>\n");
		return sb.toString();
	}

	/**
	 * Posts the request, following up to MAX_REDIRECTS redirects but never from https to http.
	 */
	static Response post(String urlString, String body) throws IOException {
		String url = urlString;
		// Encoded once and reused for each redirect hop. The fixed length lets the connection send
		// Content-Length.
		byte[] content = body.getBytes("UTF-8");
		for (int attempt = 0; attempt <= MAX_REDIRECTS; attempt++) {
			URL requestUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
			try {
				// Redirects are handled by the loop below, so the https rule can be applied.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setFixedLengthStreamingMode(content.length);
				OutputStream out = connection.getOutputStream();
				out.write(content);
				out.close();

				int code = connection.getResponseCode();
				// Any status from 300 to 399 is treated as a redirect.
				if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST) {
					String location = connection.getHeaderField("Location");
					// A missing Location, or a hop from https to anything but https, stops the
					// loop. It returns the 3xx code with an empty body, which ProvisioningCtrl
					// reports as a bad status.
					if (location == null || ("https".equalsIgnoreCase(requestUrl.getProtocol())
							&& !location.regionMatches(true, 0, "https:", 0, 6))) {
						Log.e(LOG_TAG, "redirection not followed: " + location);
						return new Response(code, "");
					}
					url = new URL(requestUrl, location).toString();
					continue;
				}
				StringBuilder sb = new StringBuilder();
				// Only a 200 answer has its body read.
				if (code == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						sb.append(line).append('\n');
					}
					in.close();
				}
				return new Response(code, sb.toString());
			} finally {
				// Runs on every return, every redirect and every exception.
				connection.disconnect();
			}
		}
		// Reached after six redirecting answers and reported as 300 with an empty body.
		return new Response(HttpURLConnection.HTTP_MULT_CHOICE, "");
	}
}
