package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Voice mail counts of an account changed (message-waiting indication).
 */
public interface IMwiObserver {
	void onMwiChange(VoiceMail voiceMail);
}
