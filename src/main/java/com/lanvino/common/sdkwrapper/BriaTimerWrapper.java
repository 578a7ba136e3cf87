package com.lanvino.common.sdkwrapper;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Delayed messages that also fire while the CPU sleeps: each is an alarm (elapsed real time,
 * waking the device) that sends the message to its handler. A timer is identified by category,
 * message type and key; scheduling it again replaces it.
 */
public final class BriaTimerWrapper {
	private static final String LOG_TAG = "BriaTimerWrapper";

	private static final Map<String, AlarmManager.OnAlarmListener> sTimers = new HashMap<String, AlarmManager.OnAlarmListener>();

	private BriaTimerWrapper() {
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) Utils.getContext().getSystemService(Context.ALARM_SERVICE);
	}

	private static String timerId(String category, int what, String key) {
		return category + "/" + what + "/" + key;
	}

	public static synchronized int scheduleADelayedMessage(String category, int what, String key, final Handler handler, final Message msg,
			long delayInMillis) {
		final String id = timerId(category, what, key);
		cancel(id);
		AlarmManager.OnAlarmListener listener = new AlarmManager.OnAlarmListener() {
			@Override
			public void onAlarm() {
				synchronized (BriaTimerWrapper.class) {
					if (sTimers.get(id) != this)
						return;
					sTimers.remove(id);
				}
				handler.sendMessage(msg);
			}
		};
		sTimers.put(id, listener);
		alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMillis, id, listener, handler);
		return 1;
	}

	/**
	 * Cancels the timer of this key; a null key cancels every timer of the category and message
	 * type. Pending messages of that type for relatedObject are removed from the handler too.
	 */
	public static synchronized int cancelADelayedMessage(String category, int what, String key, Handler handler, int messageWhat,
			Object relatedObject) {
		if (key != null) {
			cancel(timerId(category, what, key));
		} else {
			String prefix = timerId(category, what, "");
			for (Iterator<Map.Entry<String, AlarmManager.OnAlarmListener>> it = sTimers.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, AlarmManager.OnAlarmListener> e = it.next();
				if (e.getKey().startsWith(prefix)) {
					alarmManager().cancel(e.getValue());
					it.remove();
				}
			}
		}
		handler.removeMessages(messageWhat, relatedObject);
		return 1;
	}

	private static void cancel(String id) {
		AlarmManager.OnAlarmListener old = sTimers.remove(id);
		if (old != null) {
			Log.d(LOG_TAG, "cancel " + id);
			alarmManager().cancel(old);
		}
	}
}
