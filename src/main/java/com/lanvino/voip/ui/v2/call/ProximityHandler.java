/*
 * activateProximitySensor takes one of two paths: a proximity wake lock that is created once and
 * then held, or a proximity sensor listener that drives the Darkener. deactivateProximitySensor
 * undoes whichever path is active. The Darkener is passed in, so a caller without a screen to
 * darken can give null and keep only the wake lock path.
 */
package com.lanvino.voip.ui.v2.call;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Turns the screen off while the phone is held to the ear: through the proximity screen-off wake
 * lock where the device has one, else by darkening the call screen while the proximity sensor
 * reports something near.
 */
public class ProximityHandler implements SensorEventListener {
	private static final String TAG = "ProximityHandler";

	public interface Darkener {
		void darkenWholeScreen(boolean darkened);
	}

	private final Darkener mDarkener;
	private PowerManager.WakeLock mWakeLock;
	private boolean mSensorRegistered;

	public ProximityHandler(CallActivity activity) {
		this(activity::darkenWholeScreen);
	}

	protected ProximityHandler(Darkener darkener) {
		mDarkener = darkener;
	}

	/**
	 * True when the device has the proximity screen-off wake lock.
	 */
	public static boolean isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK() {
		PowerManager pm = (PowerManager) Utils.getContext().getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
	}

	public void activateProximitySensor() {
		Context context = Utils.getContext();
		if (isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			if (mWakeLock == null)
				mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
			// Acquires only when the lock is not held, so repeated activation does not stack
			// acquires that one release would not undo.
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		} else if (!mSensorRegistered && mDarkener != null) {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensor != null)
				mSensorRegistered = sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		Log.d(TAG, "proximity sensor on");
	}

	public void deactivateProximitySensor() {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		if (mSensorRegistered) {
			((SensorManager) Utils.getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
			mSensorRegistered = false;
			// Undarkens so the screen is not left black once the sensor stops.
			mDarkener.darkenWholeScreen(false);
		}
		Log.d(TAG, "proximity sensor off");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Near means below 5 or below the sensor's maximum range, whichever is smaller: a sensor
		// that reports only 0 or its maximum of 1 is near at 0, and one with range 8 is near at 3
		// but not at 6.
		boolean near = event.values[0] < Math.min(5f, event.sensor.getMaximumRange());
		mDarkener.darkenWholeScreen(near);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
