package com.lanvino.voip.uicontroller.e911;

/**
 * The registered 911 (civic) address for the UI.
 */
public interface IE911AddressManagementUICtrlActions {
	/**
	 * The address as one line, "" while it is not known.
	 */
	String getFormattedE911Address();

	void requestE911Address();

	void webViewFinishedLoading(String url, String pageTitle);
}
