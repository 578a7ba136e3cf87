package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote sync checks and request timers. A conversation fetch, and a range fetch per session key,
 * count as running until the reply clears them or REQUEST_TIMEOUT_MS passes.
 */
public class RemoteSyncUtil {

	private static final String TAG = "RemoteSyncUtil";
	private static final long REQUEST_TIMEOUT_MS = 30 * 1000;

	private static Handler sHandler;
	private static boolean sAlreadyStarted;
	private static Runnable sFetchTimeout;
	private static final Map<String, Runnable> sRangeTimers = new HashMap<String, Runnable>();

	private RemoteSyncUtil() {}

	/** The remote sync feature is on. */
	public static boolean checkFeature() {
		return Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
	}

	/** Clears the timers. */
	public static synchronized void initialize() {
		removeAllRunnables();
	}

	/** Timeouts run on the main thread. */
	private static Handler handler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}

	public static synchronized boolean isAlreadyStarted() {
		return sAlreadyStarted;
	}

	public static synchronized void setIsAlreadyStarted(boolean started) {
		sAlreadyStarted = started;
		if (!started && sFetchTimeout != null) {
			handler().removeCallbacks(sFetchTimeout);
			sFetchTimeout = null;
		}
	}

	/** Marks a conversation fetch as running until its reply or the timeout. */
	public static synchronized void setTimer() {
		setIsAlreadyStarted(false);
		sAlreadyStarted = true;
		sFetchTimeout = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "conversation fetch timed out");
				setIsAlreadyStarted(false);
			}
		};
		handler().postDelayed(sFetchTimeout, REQUEST_TIMEOUT_MS);
	}

	/** Marks a range fetch for the session key as running until its reply or the timeout. */
	public static synchronized void setTimer(final String key) {
		removeTimer(key);
		Runnable timeout = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "range fetch timed out: " + key);
				removeTimer(key);
			}
		};
		sRangeTimers.put(key, timeout);
		handler().postDelayed(timeout, REQUEST_TIMEOUT_MS);
	}

	public static synchronized void removeTimer(String key) {
		Runnable timeout = sRangeTimers.remove(key);
		if (timeout != null)
			handler().removeCallbacks(timeout);
	}

	/** A range fetch for the session key is running. */
	public static synchronized boolean contains(String key) {
		return sRangeTimers.containsKey(key);
	}

	public static synchronized void removeAllRunnables() {
		if (sHandler != null)
			handler().removeCallbacksAndMessages(null);
		sRangeTimers.clear();
		sFetchTimeout = null;
		sAlreadyStarted = false;
	}

	/** The feature is on and the account is an XMPP account with remote sync enabled. */
	public static boolean remoteSyncEnabled(Account account) {
		return checkFeature() && account != null && account.getType() == EAccountType.Xmpp
				&& account.getBool(EAccSetting.RemoteSyncEnabled);
	}

	/** One-to-one IM sessions of such accounts are synced. */
	public static boolean remoteSyncEnabled(ImSession session) {
		return session != null && !session.isGroupChat() && session.getSessionType() == ImSession.ESessionType.eIM
				&& remoteSyncEnabled(session.getAccount());
	}

	public static boolean remoteSyncEnabled(InstantMessage message) {
		return message != null && remoteSyncEnabled(message.getImSession());
	}
}
