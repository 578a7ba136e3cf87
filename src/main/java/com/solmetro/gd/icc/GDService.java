package com.solmetro.gd.icc;

import com.solmetro.gd.icc.binding.ListenerDispatcher;

/**
 * Application level service registry. Applications providing services register
 * a GDServiceListener here.
 */
public final class GDService {

	/**
	 * Registers a listener to handle service requests.
	 * 
	 * @param listener The application-specific listener to be called for service requests
	 * @throws GDServiceException if there was an exception with service SDK
	 */
	public static void setServiceListener(GDServiceListener listener) throws GDServiceException {
		// If no binder is set yet, the dispatcher keeps the listener and registers it once a
		// binder arrives.
		ListenerDispatcher.getInstance().setListener(listener);
	}
}
