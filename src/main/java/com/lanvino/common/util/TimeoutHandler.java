package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.sdkwrapper.BriaTimerWrapper;

/** 
 *  A delayed message handler. 
 *  For each active object it maintains one timeout timer.
 *  Timer can be set to send a message to indicate a timeout event. 
 *  The timeout event may be cancelled (ie. before it is acted on).
 */
public class TimeoutHandler implements Handler.Callback{
	
	private static final int MSG_TIMEOUT = 555;
	private final String TIMER_CATEGORY = "timeouthdlr";
	private ITimeout mTimeoutHandler;
	private Handler mHandler;

	
	public TimeoutHandler(ITimeout handler){
		mTimeoutHandler = handler;
		
		// The Handler binds to the constructing thread's Looper, so timeouts are delivered on that
		// thread, which must have one.
		mHandler = new Handler(this);
	}
	
	
	
	/**
	 *   Setup a one-shot timer that sends a message identified by key.
	 */
	private void startTimer(long delay, Object key){	

		Message m = mHandler.obtainMessage(MSG_TIMEOUT, key);		
		// A null key is sent as id "0", so it shares a timer with any key whose toString() is "0".
		BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, MSG_TIMEOUT, key==null? "0":key.toString(), mHandler, m, delay);
		
	}	
	
	/**
	 *  Cancel. Usually done before timer goes off.
	 */
	private void cancelTimer(Object key){	 
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, MSG_TIMEOUT, key==null? "0":key.toString(), mHandler, MSG_TIMEOUT, key);
		
	}

	/**
	 *  A call to restart a timer. Start a new, or Cancel, then Start timer.
	 */
	public void restartTimer(Object key, long timeout) {
		// Cancelling first leaves at most one pending timeout per key.
		cancelTimer(key);
		startTimer(timeout, key);
	}
	
	
	/**
	 *  Cancel all timers.
	 */
	public void cancelAllTimers(){	 
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, MSG_TIMEOUT, null, mHandler, MSG_TIMEOUT, null);
	}

	

	@Override
	public boolean handleMessage(Message msg) {
		mTimeoutHandler.onTimeout(msg.obj);
		return true;
	}

	
	
}
