package com.lanvino.common.mdm.gd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.util.Log;

/**
 * Starts the container library for an activity. The library itself (its sign-in screens) is not
 * part of this build: an activity that listens for the container state is told it is authorised,
 * on the main thread, the way the library reports a finished sign-in.
 */
public final class GoodLibraryWrapper {

	private static final String LOG_TAG = GoodLibraryWrapper.class.getSimpleName();

	private GoodLibraryWrapper() {
	}

	public static void startGdFragment(final Activity activity) {
		Log.d(LOG_TAG, "startGdFragment() for " + activity);
		if (activity instanceof IGoodStateListenerWrapper) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						((IGoodStateListenerWrapper) activity).onAuthorized();
					}
				}
			});
		}
	}
}
