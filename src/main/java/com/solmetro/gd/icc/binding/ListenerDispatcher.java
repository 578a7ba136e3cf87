/*
 * Process-wide singleton that joins a GDServiceListener with a ServiceListenerBinder, whichever of
 * the two arrives first. A listener set before any binder exists is held in a field and registered
 * when setBinder is called. Once a binder is present, setListener passes each listener straight to
 * it without storing it.
 */
package com.solmetro.gd.icc.binding;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

public final class ListenerDispatcher {

	private static ListenerDispatcher instance;

	GDServiceListener listener;
	ServiceListenerBinder binder;
	
	private ListenerDispatcher() {}
	
	public static synchronized ListenerDispatcher getInstance() {

        if (instance == null) {
            instance = new ListenerDispatcher();
        }

        return instance;
    }

	public final void setListener(GDServiceListener listener) throws GDServiceException, GDNotAuthorizedError {

		if (binder != null) {
			binder.registerServiceListener(listener);
		}
		else {
			// No binder yet: keep the listener until one is set
			this.listener = listener;
		}
	}
	
	public final void setBinder(ServiceListenerBinder binder) {

		this.binder = binder;
		if (listener != null) {
			this.binder.registerServiceListener(listener);
		}
	}

}
