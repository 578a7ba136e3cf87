/*
 * Turns the phone controller's last call into a status-bar message after a call ends. If there is
 * no last call it logs and puts the controller into idle with -1. Otherwise the SIP release code
 * and call direction pick a headline, and details are built from the failure code, the remote name
 * and number, the answered duration and the account name. The message is sent unless the case is
 * low priority, and an incoming 486 that was not cancelled sends nothing.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

class CallEndHandler {
    private static final String LOG_TAG = "CallEndedPhoneScreen";

    public static void sHandleCallEnd(PhoneTab aPhoneTab) {
        Log.i(LOG_TAG, "CallEndedPhoneScreen.showScreen() called.");

        CallData mCall = aPhoneTab.getPhoneUiController().getLastCall();

        // Stays 0 when there is no last call; otherwise it holds the call's status code.
        Integer releaseCode = 0;
        if (mCall == null) {
            Log.e(LOG_TAG, "Call list is empty");
            aPhoneTab.getPhoneUiController().idle(-1);
        }
        else {
            releaseCode = mCall.getStatusCode();
            String releaseReason = mCall.getStatusText();

            String statusString = LocalString.getStr(R.string.tPhoneTabCallEnded);
            String details = new String("");

            Log.i(LOG_TAG, "releaseCode: " + releaseCode);

            boolean bLowPriority = false;
            // Order matters: 486 counts only for incoming calls, and any code not matched here
            // other than 200 is treated as a failure and also adds "code - reason" to the details.
            if (releaseCode == 410) { // SIP Gone
                // consider this as transfer complete
                statusString = LocalString.getStr(R.string.tPhoneTabTransferComplete);
            } else if (releaseCode == 486 && mCall.getDirection() == ICommLog.DIRECTION_INCOMING) { // SIP Busy Here on an incoming call
                // An incoming busy call that was not cancelled ends here with no message.
                if (mCall.getCallCancelled() == false)
                    return;

                // Calls flagged to suppress logging still get a headline but the message is not
                // sent.
                if (mCall.getSuppressLog()) bLowPriority = true;
                statusString = LocalString.getStr(R.string.tPhoneTabCallCancelled);
            } else if (releaseCode == 487) { // SIP Request Terminated
                if (mCall.getDirection() == ICommLog.DIRECTION_INCOMING) {
                    if (mCall.getSuppressLog()) bLowPriority = true;
                    statusString = LocalString.getStr(R.string.tPhoneTabMissedCall);
                } else
                    statusString = LocalString.getStr(R.string.tPhoneTabCallCancelled);
            } else if (releaseCode == 600) { // SIP Busy Everywhere
                if (mCall.getDirection() == ICommLog.DIRECTION_INCOMING) {
                    if (mCall.isCallDispositionVM()) {
                        statusString = LocalString.getStr(R.string.tPhoneTabIncoming) + " " + LocalString.getStr(R.string.tPhoneTabCallDisposition);
                    }
                }

            } else if (releaseCode == 603) { // SIP Decline
                statusString = LocalString.getStr(R.string.tPhoneTabIncoming) + " " + LocalString.getStr(R.string.tPhoneTabCallFailed);
            } else if (releaseCode != 200) {
                statusString = LocalString.getStr(R.string.tPhoneTabCallFailed);
                details = details + releaseCode + " - " + releaseReason + "\n";
            }

            if (mCall.getRemoteDisplayName().length() > 0)
                details = details + mCall.getRemoteDisplayName();
            if (mCall.getRemoteUser().length() > 0) {
                // Two brand checks in Utils choose how the remote user is shown: digits
                // reformatted by Validator, the raw value, or formatPhoneNumber with the tab's
                // default separator.
                if (Utils.isMetaswitch()) {

                    if (Validator.isNumeric(mCall.getRemoteUser())) {
                        String formattedDisplayName = Validator.getMetaswitchFormattedNumber(mCall.getRemoteUser());
                        details = details + "  " + formattedDisplayName;
                    }
                    else
                        details = details + "  " + mCall.getRemoteUser();

                } else if(Utils.isPhytter()){
                    details = details + "  " + mCall.getRemoteUser();
                } else {
                    details = details + "  " + PhoneScreen.formatPhoneNumber(mCall.getRemoteUser(), aPhoneTab.getDefaultPhoneNumberSeparator());
                }
            }

            /* add duration field */

            Log.d(LOG_TAG, "start " + mCall.getCallStartTimestamp() + " answer " + mCall.getCallAnswerTimestamp() + " disconnect " + mCall.getCallDisconnectTimestamp());

            long duration;
            // Only answered calls get a duration, measured from answer to disconnect in
            // milliseconds; unanswered calls show zero.
            if (mCall.getCallAnswerTimestamp() > 0) // for succesfully established calls
                duration = mCall.getCallDisconnectTimestamp() - mCall.getCallAnswerTimestamp();
            else
                duration = 0;


            // Adding 500 before dividing rounds to the nearest second: 61499 ms gives 61 s, 61500
            // ms gives 62 s.
            duration = (duration + 500) / 1000; // from ms to s rounded to nearest integer

            String timeStr;
            // Under an hour shows minutes and seconds, for example 125 s gives 2 and 5; 3725 s
            // gives 1 hour, 2 minutes and 5 seconds.
            if (duration < 3600) { // 1 hr
                timeStr = LocalString.getStr(R.string.minutesAndSeconds, duration / 60, duration % 60);
            } else {
                timeStr = LocalString.getStr(R.string.hoursMinutesAndSeconds, duration / 3600, duration / 60 % 60, duration % 60);
            }
            details = details + LocalString.getStr(R.string.tPhoneTabDuration) + " " + timeStr;

            // print the name of the account used for the call
            if (mCall.getAccountNickname() != null && mCall.getAccountNickname().length() > 0) {
                // The nickname stored on the call is looked up in the accounts controller to show
                // the account's name.
                details = details + "\n" + LocalString.getStr(R.string.tAccount) + ": " + aPhoneTab.getUiController().getAccountsUICBase().getUICtrlEvents().getAccount(mCall.getAccountNickname()).getAccountName();
            }

            if (!bLowPriority) {
                aPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(statusString + "\n" + details, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            }
        }
    }
}
