/*
 * Builds connections like its parent, with cookies, header logging and no redirects, but passes
 * each new connection through the certificate validation manager while that manager's ignore flag
 * is raised.
 */
package com.lanvino.common.util.http;

import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NoVerifySslHurlStack extends HurlStack {

	public NoVerifySslHurlStack(String aUserAgent) {
		super(aUserAgent);
	}

	@Override
	protected HttpURLConnection createConnection(URL aUrl) throws IOException {
		HttpURLConnection connection = super.createConnection(aUrl);

		BriaSslCertValidationManager.setIgnoreHttpsCert(true);
		BriaSslCertValidationManager.setVerifyHttpsCert(connection);
		// The flag is lowered right after, so it stays raised for this one configuration call
		// only.
		BriaSslCertValidationManager.setIgnoreHttpsCert(false);

		return connection;
	}

}
