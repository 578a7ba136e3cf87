package com.lanvino.common.uiframework.internal;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: runs the activity's stop and destroy work once per stop and once
 * per destroy, through {@link #doOnStopOperation()} and {@link #doOnDestroyOperation()}.
 */
public abstract class AbstractLifecycleActivity extends AppCompatActivity {

	/** doOnStopOperation ran since the last start */
	protected boolean stopInvoked;
	/** doOnDestroyOperation ran */
	protected boolean destroyInvoked;

	@Override
	protected void onStart() {
		super.onStart();
		stopInvoked = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!stopInvoked) {
			stopInvoked = true;
			doOnStopOperation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!destroyInvoked) {
			destroyInvoked = true;
			doOnDestroyOperation();
		}
	}

	/** The activity's work when it stops. */
	public abstract void doOnStopOperation();

	/** The activity's work when it is destroyed. */
	public abstract void doOnDestroyOperation();
}
