/*
 * Creates plain Apache DefaultHttpClient instances, with or without the given parameters, and adds
 * no routing of its own.
 */
package com.lanvino.common.mdm.nomdm;

import com.lanvino.common.mdm.HttpClientFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * HTTP clients of the Apache stack bundled with Android.
 */
public class DefaultHttpClientFactory implements HttpClientFactory {

	@Override
	public HttpClient newHttpClient() {
		return new DefaultHttpClient();
	}

	@Override
	public HttpClient newHttpClient(HttpParams params) {
		return new DefaultHttpClient(params);
	}
}
