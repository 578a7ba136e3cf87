/*
 * Caches the four filter tab buttons of the call log layout, looking each one up in the base view
 * the first time it is requested. After that, each getter returns the cached Button; if the lookup
 * finds nothing, the getter returns null and searches again on the next call.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.Button;

import com.lanvino.voip.R;

/**
 * Wrapper is used to improve performance of screen, because we avoid having to call findViewById
 * each time we call the methods below.
 * 
 */
public class CallLogScreenWrapper {
	/**
	 * Root view that the buttons are searched in; set once at construction.
	 */
	private View mBaseView;
	
	private Button mButtonSwitchToAll;
	private Button mButtonSwitchToIn;
	private Button mButtonSwitchToOut;
	private Button mButtonSwitchToMissed;

	public CallLogScreenWrapper(View baseView) {
		mBaseView = baseView;
	}

	public Button getButtonFilterAll() {
		if (mButtonSwitchToAll == null) {
			mButtonSwitchToAll = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterAll);
		}
		return mButtonSwitchToAll;
	}

	public Button getButtonFilterIn() {
		if (mButtonSwitchToIn == null) {
			mButtonSwitchToIn = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterIn);
		}
		return mButtonSwitchToIn;
	}

	public Button getButtonFilterOut() {
		if (mButtonSwitchToOut == null) {
			mButtonSwitchToOut = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterOut);
		}
		return mButtonSwitchToOut;
	}

	public Button getButtonFilterMissed() {
		if (mButtonSwitchToMissed == null) {
			mButtonSwitchToMissed = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterMissed);
		}
		return mButtonSwitchToMissed;
	}	
}
