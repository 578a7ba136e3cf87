package com.lanvino.voip.controller.license.aml;

/**
 * Observer notified about license check results.
 */
public interface IAmlLicenceObserver {

	void onDontAllow();
	void onAllow();
	
}
