package com.lanvino.common.controller.im;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Turns the local key strokes into typing events (start, still typing, stopped) and times out the
 * remote party's typing state. Events go to the listener on the main thread.
 */
public class TypingNotificator {

	/** no key stroke for this long ends the local typing state */
	private static final long LOCAL_IDLE_MS = 5000;
	/** while typing goes on, "typing" is sent again after this long */
	private static final long STILL_TYPING_MS = 10000;
	/** a remote typing state with no update for this long is cleared */
	private static final long REMOTE_TIMEOUT_MS = 30000;

	private final ITypingNotificator mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mTyping;
	private long mLastSent;

	private final Runnable mLocalIdle = new Runnable() {
		@Override
		public void run() {
			mTyping = false;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.StopTyping);
		}
	};

	private final Runnable mRemoteTimeout = new Runnable() {
		@Override
		public void run() {
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.ClearTyping);
		}
	};

	public TypingNotificator(ITypingNotificator listener) {
		mListener = listener;
	}

	/** A key stroke of the local user. */
	public void sendTypingNotification() {
		long now = SystemClock.elapsedRealtime();
		if (!mTyping) {
			mTyping = true;
			mLastSent = now;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.SendTyping);
		} else if (now - mLastSent >= STILL_TYPING_MS) {
			mLastSent = now;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.StillTyping);
		}
		mHandler.removeCallbacks(mLocalIdle);
		mHandler.postDelayed(mLocalIdle, LOCAL_IDLE_MS);
	}

	/** The local typing state was ended by the caller (the "stopped" state is already sent). */
	public void stopLastTyping() {
		mHandler.removeCallbacks(mLocalIdle);
		mTyping = false;
	}

	/** The remote party is typing: its state is cleared unless it is renewed in time. */
	public void resetClientStopedTyping() {
		mHandler.removeCallbacks(mRemoteTimeout);
		mHandler.postDelayed(mRemoteTimeout, REMOTE_TIMEOUT_MS);
	}

	/** The remote party stopped typing. */
	public void stopClientStopedTyping() {
		mHandler.removeCallbacks(mRemoteTimeout);
	}
}
