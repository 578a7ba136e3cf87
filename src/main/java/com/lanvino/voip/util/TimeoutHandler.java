/*
 * Schedules timeouts keyed by an object on an Android Handler and reports each expiry to an
 * ITimeout, passing that object back.
 */
package com.lanvino.voip.util;

import android.os.Handler;
import android.os.Message;
import com.lanvino.common.util.ITimeout;

public class TimeoutHandler implements Handler.Callback {

	private static final int smTimeoutMessage = 555;

	private ITimeout mTimeoutHandler;
	private Handler mHandler;

	public TimeoutHandler(ITimeout timeoutHandler) {
		mTimeoutHandler = timeoutHandler;
		// The Handler is tied to the Looper of the constructing thread, so onTimeout runs on that
		// thread.
		mHandler = new Handler(this);
	}

	public void cancelTimer(Object relatedObject) {
		// Removes only pending timeouts whose object is this same instance, leaving those for
		// other objects untouched.
		mHandler.removeMessages(smTimeoutMessage, relatedObject);
	}

	public void restartTimer(Object relatedObject, long delayInMillis) {
		cancelTimer(relatedObject);
		startTimer(delayInMillis, relatedObject);
	}

	public void cancelAllTimers() {
		mHandler.removeMessages(smTimeoutMessage);
	}

	@Override
	public boolean handleMessage(Message msg) {
		mTimeoutHandler.onTimeout(msg.obj);
		return true;
	}

	private void startTimer(long delayInMillis, Object relatedObject) {
		final Message msg = mHandler.obtainMessage(smTimeoutMessage, relatedObject);
		mHandler.sendMessageDelayed(msg, delayInMillis);
	}
}
