package com.lanvino.common.controller.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.util.Log;

/**
 * Headset button (media button) during calls: answers a ringing call, else ends the active call.
 * SoundManager registers it while it holds the audio focus.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "MediaButtonReceiver";

	/**
	 * The sound manager that registered this receiver.
	 */
	public static SoundManager mSoundManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_UP || Controllers.isDestroyed())
			return;
		int code = event.getKeyCode();
		if (code != KeyEvent.KEYCODE_HEADSETHOOK && code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			return;
		Log.d(LOG_TAG, "media button " + code);
		IPhoneCtrlEvents phone = Controllers.get().phone;
		CallData incoming = phone.getIncomingCall();
		if (incoming != null) {
			phone.incomingVoipCallAccepted(incoming.getCallId());
		} else {
			CallData active = phone.getActiveCall();
			if (active != null)
				phone.hangup(active.getCallId());
		}
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
