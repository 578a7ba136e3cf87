package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Follows the pages an app {@link WebView} loads.
 */
public interface IWebViewListener {
	/** @param percentage 0 to 100 */
	void onPageLoadProgress(int percentage);

	void onPageStarted(String url);

	void onPageFinished(String url, String pageTitle);

	/** @return true when the listener showed the error itself */
	boolean onPageError();

	/**
	 * @return the request that logs in before the url is shown (its answer leads to the page), or
	 *         null to load the url as it is
	 */
	HttpRequestParams handleHTTPAuth(String url);

	/** The page sends the view to another url. */
	void onRedirect(String url);

	/** @return true when the listener handles the url instead of the view */
	boolean shouldOverrideUrlLoading(String url);
}
