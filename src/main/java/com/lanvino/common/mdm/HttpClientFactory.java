package com.lanvino.common.mdm;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;

/**
 * Creates HTTP clients, so that a container (MDM) build can route them through its own network
 * stack.
 */
public interface HttpClientFactory {

	HttpClient newHttpClient();

	HttpClient newHttpClient(HttpParams params);
}
