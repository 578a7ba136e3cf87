/*
 * Binds twelve keypad buttons to one click handler and swaps the keypad and the call button panel
 * by visibility. A click reads the key from the button's label, sends it to the active call with
 * the account's DTMF type and then plays a local tone.
 */
package com.lanvino.voip.ui.v2.call;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;

/**
 * The DTMF keypad of the call page: shows it in place of the button panel and sends each key
 * pressed to the active call (with a short local tone).
 */
public class DtmfPanelHandler implements View.OnClickListener {
	private static final String TAG = "DtmfPanelHandler";

	private final CallScreenWrapper mScreen;
	private final Activity mActivity;
	private boolean mShown;

	public DtmfPanelHandler(CallActivity activity) {
		this(activity, activity.getCallScreen());
	}

	protected DtmfPanelHandler(Activity activity, CallScreenWrapper screen) {
		mActivity = activity;
		mScreen = screen;
		CallScreenWrapper.DtmfPanel p = screen.dtmfPanel;
		for (Button b : new Button[] { p.b0, p.b1, p.b2, p.b3, p.b4, p.b5, p.b6, p.b7, p.b8, p.b9, p.astx, p.hash })
			b.setOnClickListener(this);
		// Starts from the layout's current visibility instead of assuming the keypad is hidden.
		mShown = p.container.getVisibility() == View.VISIBLE;
	}

	public boolean isDtmfShown() {
		return mShown;
	}

	public void showDtmfKeypad() {
		mShown = true;
		mScreen.callPanel.container.setVisibility(View.GONE);
		mScreen.dtmfPanel.container.setVisibility(View.VISIBLE);
	}

	public void hideDtmfKeypad() {
		mShown = false;
		mScreen.dtmfPanel.container.setVisibility(View.GONE);
		mScreen.callPanel.container.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		String digit = ((Button) v).getText().toString();
		CallData call = Controllers.get().phone.getActiveCall();
		// With no active call nothing is sent and no tone plays.
		if (call == null)
			return;
		Log.d(TAG, "DTMF " + digit + " on call " + call.getCallId());
		Account account = Controllers.get().accounts.getAccount(call.getAccountNickname());
		// The type comes from the call's account setting; a missing account or setting falls back
		// to RFC.
		EDtmfType type = account == null ? null : (EDtmfType) account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
		SipStackManager.getInstance().getCallManager().sendDtmf(call.getCallId(), digit, type == null ? EDtmfType.RFC : type);
		playTone(digit.charAt(0));
	}

	private void playTone(char key) {
		// '*' and '#' map to their own tones; a digit adds its value to TONE_DTMF_0, so '7' gives
		// TONE_DTMF_0 + 7.
		int tone = key == '*' ? ToneGenerator.TONE_DTMF_S : key == '#' ? ToneGenerator.TONE_DTMF_P : ToneGenerator.TONE_DTMF_0 + (key - '0');
		try {
			// Volume 80 on the DTMF stream and a 150 ms tone; the generator is released 300 ms
			// later, after the tone has ended, through a post on the window's decor view.
			ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			generator.startTone(tone, 150);
			mActivity.getWindow().getDecorView().postDelayed(generator::release, 300);
		} catch (RuntimeException e) {
			Log.w(TAG, "no DTMF tone: " + e);
		}
	}
}
