/*
 * Turns the phone UI controller's last call into an end-of-call status message, then tells the
 * controller the UI is idle. The SIP release code picks the headline. The details hold the remote
 * name and formatted number, the rounded duration and the account name. The message goes to the
 * status bar in the phone category unless the call suppresses logging. Every path ends in idle,
 * with the call id, or -1 when there is no last call.
 */
package com.lanvino.voip.ui.phone.core;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

/**
 * When a call has ended: a status message tells how it ended (with the SIP code of a failure),
 * with whom, for how long and over which account.
 */
public class CallEndHandler {
	private static final String LOG_TAG = "CallEndHandler";

	public static void sHandleCallEnd(MainActivity activity) {
		IPhoneUIEvents phoneUi = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
		CallData call = phoneUi.getLastCall();
		if (call == null) {
			Log.e(LOG_TAG, "no ended call");
			// With no call there is nothing to report, but idle is still called so the UI leaves
			// the call state.
			phoneUi.idle(-1);
			return;
		}
		int releaseCode = call.getStatusCode();
		String statusString = LocalString.getStr(R.string.tPhoneTabCallEnded);
		StringBuilder details = new StringBuilder();
		boolean lowPriority = call.getSuppressLog();
		if (releaseCode == 410) { // Gone: the call was transferred
			statusString = LocalString.getStr(R.string.tPhoneTabTransferComplete);
		} else if (releaseCode == 486 && call.getDirection() == ICommLog.DIRECTION_INCOMING) { // declined incoming call
			// A declined incoming call that was not cancelled ends quietly with no message; only a
			// cancelled one reports "call cancelled".
			if (!call.getCallCancelled()) {
				phoneUi.idle(call.getCallId());
				return;
			}
			statusString = LocalString.getStr(R.string.tPhoneTabCallCancelled);
		} else if (releaseCode == 487) { // Request Terminated
			// With 487 the headline depends on direction: missed for incoming, cancelled for
			// outgoing.
			statusString = LocalString.getStr(call.getDirection() == ICommLog.DIRECTION_INCOMING ? R.string.tPhoneTabMissedCall : R.string.tPhoneTabCallCancelled);
		} else if (releaseCode == 600 && call.getDirection() == ICommLog.DIRECTION_INCOMING) { // sent to voice mail
			statusString = LocalString.getStr(R.string.tPhoneTabIncoming) + " " + LocalString.getStr(R.string.tPhoneTabCallDisposition);
		} else if (releaseCode == 603) { // Decline
			statusString = LocalString.getStr(R.string.tPhoneTabIncoming) + " " + LocalString.getStr(R.string.tPhoneTabCallFailed);
		} else if (releaseCode != 200) {
			statusString = LocalString.getStr(R.string.tPhoneTabCallFailed);
			details.append(releaseCode).append(" - ").append(call.getStatusText()).append("\n");
		}
		if (call.getRemoteDisplayName().length() > 0)
			details.append(call.getRemoteDisplayName());
		if (call.getRemoteUser().length() > 0)
			details.append("  ").append(phoneUi.getFormattedNumber(call.getRemoteUser(), false));

		// Counts from answer to disconnect; a call never answered (answer timestamp 0) shows zero.
		long duration = call.getCallAnswerTimestamp() > 0 ? call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp() : 0;
		// Rounds milliseconds to the nearest second: 61499 gives 61, 61500 gives 62.
		duration = (duration + 500) / 1000;
		// Under an hour shows minutes and seconds (62 s gives 1 and 2); from an hour on, 3725 s
		// gives 1, 2 and 5.
		String time = duration < 3600
				? LocalString.getStr(R.string.minutesAndSeconds, duration / 60, duration % 60)
				: LocalString.getStr(R.string.hoursMinutesAndSeconds, duration / 3600, duration / 60 % 60, duration % 60);
		details.append(LocalString.getStr(R.string.tPhoneTabDuration)).append(" ").append(time);

		Account account = Controllers.get().accounts.getAccount(call.getAccountNickname());
		if (account != null)
			details.append("\n").append(LocalString.getStr(R.string.tAccount)).append(": ").append(account.getStr(EAccSetting.AccountName));

		// A call that suppresses logging posts no status but still reaches idle below.
		if (!lowPriority)
			activity.getUIController().getStatusBarUICBase().getUICtrlEvents()
					.sendNewStatusMsg(statusString + "\n" + details, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		phoneUi.idle(call.getCallId());
	}
}
