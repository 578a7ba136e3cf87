/*
 * Shows the active call's statistics as scrollable text in a cancelable dialog. onStart posts a
 * runnable on the main looper that has the call manager update and then return the statistics for
 * the active call, and the runnable reposts itself every REFRESH_MS. onStop removes it, so
 * refreshing runs only between start and stop.
 */
package com.lanvino.voip.ui.phone.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;

/**
 * Statistics of the active call (codecs, packets, loss, jitter, round trip), asked anew from the
 * SDK and shown again every second while the dialog is open.
 */
public class CallStatisticsDialog extends Dialog {
	private static final long REFRESH_MS = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TextView mText;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			// Once Controllers is destroyed, or with no active call, the text keeps its last
			// content, but polling goes on.
			CallData call = Controllers.isDestroyed() ? null : Controllers.get().phone.getActiveCall();
			CallManager callManager = SipStackManager.getInstance().getCallManager();
			if (call != null) {
				callManager.updateCallStatistics(call.getCallId());
				mText.setText(callManager.getCallStatistics(call.getCallId()));
			}
			mHandler.postDelayed(this, REFRESH_MS);
		}
	};

	public CallStatisticsDialog(Context context) {
		super(context);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mText = new TextView(getContext());
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(mText);
		setContentView(scroll);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mText exists by now because onCreate runs before onStart.
		mHandler.post(mRefresh);
	}

	@Override
	protected void onStop() {
		mHandler.removeCallbacks(mRefresh);
		super.onStop();
	}
}
