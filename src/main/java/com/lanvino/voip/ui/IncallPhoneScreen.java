/*
 * Runs the phone tab while calls are up, choosing among three layouts built once in the
 * constructor: one call, an active call beside a held one, or two calls in a conference.
 * showScreen copies the call list from the phone UI controller, fills the chosen layout from the
 * first one or two CallData entries and adds it to the tab's frame layout, recording the choice in
 * mCurrentIncallLayout. A java.util.Timer then runs the ticking task, built around this screen,
 * every 1000 ms. Through onTimeout that task refreshes elapsed times, passes disconnected calls to
 * idle() and, where Utils.isSamsung() holds, turns volume-key changes into gain changes. Button
 * presses from all three layouts meet in one onClick, which forwards hold, resume, mute, speaker,
 * hangup, transfer and conference requests to the controller or the sound manager, and leaveScreen
 * and onDestroyUI stop the ticking.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.suainterface.SipStackManager;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Phone screen shown during active calls: a single call, a call with a held call, or a conference.
 */
class IncallPhoneScreen extends PhoneScreen implements View.OnClickListener, ITimerTask {
    private static final String LOG_TAG = "PhoneTab"; 

    /**
     * Which of the three layouts is on screen; each show method sets it, and onTimeout switches on
     * it to choose the time views it writes and whether mCall2 is read at all.
     */
    enum EIncallLayout {
        eIncall, eIncallAndHold, eInConference
    };

    /**
     * Last voice-call stream volume sampled by onTimeout, with -1 meaning no sample yet.
     * leaveScreen does not reset it, so the first tick of a later call compares against the level
     * left from the previous one.
     */
    private int mPrevVolumeLevel = -1;
    /**
     * Taken from getCallListCopy() in showScreen; only its first two entries are ever shown or
     * acted on.
     */
    private ArrayList<CallData> mCalls;
    /**
     * mCall1 is the first call of the list and mCall2 the second; showIncallScreen sets mCall2 to
     * null, and onClick and onTimeout read whichever the current layout uses.
     */
    private CallData mCall1, mCall2;
    private EIncallLayout mCurrentIncallLayout;
    private ISettings.OtherSettings mOtherSettings;
    
    // timer to update "time spent from the start of the call"
    private Timer mTickingTimer = new Timer();
    /**
     * Wraps this screen as its ITimerTask. A TimerTask that has been scheduled or cancelled cannot
     * be scheduled again, which is why leaveScreen replaces it after cancelling.
     */
    private TimeoutTask mTickingTask = new TimeoutTask(this);

    // incall layout
    private ViewGroup mIncallLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), com.lanvino.voip.R.layout.phone_incall, null);
    /**
     * Views of the single-call layout, looked up once in the constructor and rewritten by
     * showIncallScreen and onTimeout.
     */
    private TextView mTvDisplayName_Incall, mTvExtension_Incall, mTvCallState_Incall, mTvTime_Incall, mTvCodec_Incall;
    private ImageView mIvPicture_Incall;
    private Button mBtnSpeakerphone_Incall, mBtnMute_Incall, mBtnHoldCall_Incall;

    // incall and hold call layout
    private ViewGroup mIncallAndHoldLayout;
    /**
     * Slot 1 of the hold layout shows the call chosen as active in showIncallAndHoldScreen and
     * slot 2 the held one, so these fields do not map fixed to mCall1 and mCall2.
     */
    private TextView mTvDisplayName1_IncallAndHold, mTvExtension1_IncallAndHold, mTvCallState1_IncallAndHold, mTvTime1_IncallAndHold, mTvCodec1_IncallAndHold;
    private ImageView mIvPicture1_IncallAndHold;
    private TextView mTvDisplayName2_IncallAndHold, mTvExtension2_IncallAndHold, mTvCallState2_IncallAndHold, mTvTime2_IncallAndHold, mTvCodec2_IncallAndHold;
    private ImageView mIvPicture2_IncallAndHold;
    private Button mBtnSpeakerphone_IncallAndHold, mBtnMute_IncallAndHold;

    // in conference layout
    private ViewGroup mInConferenceLayout;
    /**
     * Conference slots follow list order with no swapping: slot 1 always shows mCall1 and slot 2
     * mCall2.
     */
    private TextView mTvDisplayName1_InConference, mTvExtension1_InConference, mTvCallState1_InConference, mTvTime1_InConference, mTvCodec1_InConference;
    private ImageView mIvPicture1_InConference;
    private TextView mTvDisplayName2_InConference, mTvExtension2_InConference, mTvCallState2_InConference, mTvTime2_InConference, mTvCodec2_InConference;
    private ImageView mIvPicture2_InConference;
    private Button mBtnSpeakerphone_InConference, mBtnMute_InConference;

    /**
     * mIncallLayout is inflated in its field initializer, which Java runs after super(phoneTab)
     * returns, so it relies on the PhoneScreen constructor having set mPhoneTab. The other two
     * layouts are inflated here, and every listed button of all three gets this screen as its
     * click listener.
     */
    public IncallPhoneScreen(PhoneTab phoneTab) {
        super(phoneTab);

        int[] incallBtnIds = new int[] {
                R.id.btnAddCall_Incall,
                R.id.btnHangupCall_Incall,
                R.id.btnHoldCall_Incall,
                R.id.btnMute_Incall,
                R.id.btnDtmfKeypad_Incall,
                R.id.btnSpeakerphone_Incall
        };

        // Only ids in this array are wired to onClick; a button added to the layout but left out
        // here gets no listener.
        for (int id : incallBtnIds) {
            mIncallLayout.findViewById(id).setOnClickListener(this);
        }
        mTvDisplayName_Incall = (TextView) mIncallLayout.findViewById(R.id.tvDisplayName_Incall);
        mTvExtension_Incall = (TextView) mIncallLayout.findViewById(R.id.tvExtension_Incall);
        mTvCallState_Incall = (TextView) mIncallLayout.findViewById(R.id.tvCallState_Incall);
        mTvTime_Incall = (TextView) mIncallLayout.findViewById(R.id.tvTime_Incall);
        mTvCodec_Incall = (TextView) mIncallLayout.findViewById(R.id.tvCodec_Incall);
        
        mIvPicture_Incall = (ImageView) mIncallLayout.findViewById(R.id.ivContactImage_Incall);
        mBtnSpeakerphone_Incall = (Button) mIncallLayout.findViewById(R.id.btnSpeakerphone_Incall);
        mBtnMute_Incall = (Button) mIncallLayout.findViewById(R.id.btnMute_Incall);
        mBtnHoldCall_Incall = (Button) mIncallLayout.findViewById(R.id.btnHoldCall_Incall);

        // setSelected(true) is what lets a TextView with marquee ellipsizing scroll without
        // holding focus; the name and state lines of the other two layouts get the same call
        // below.
        mTvCallState_Incall.setSelected(true);

        // Each layout is inflated with no parent, so changing layouts later only means adding a
        // different prebuilt tree to the frame layout; the views keep their contents between uses.
        mIncallAndHoldLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), com.lanvino.voip.R.layout.phone_incall_and_hold, null);

        int[] incallAndHoldBtnIds = new int[] {
                R.id.btnConference_IncallAndHold,
                R.id.btnHangupCall_IncallAndHold,
                R.id.btnTransferCall_IncallAndHold,
                R.id.btnMute_IncallAndHold,
                R.id.btnDtmfKeypad_IncallAndHold,
                R.id.btnSpeakerphone_IncallAndHold,
                R.id.btnSwap_IncallAndHold
        };

        for (int id : incallAndHoldBtnIds) {
            mIncallAndHoldLayout.findViewById(id).setOnClickListener(this);
        }
        mTvDisplayName1_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvDisplayName1_IncallAndHold);
        mTvExtension1_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvExtension1_IncallAndHold);
        mTvCallState1_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCallState1_IncallAndHold);
        mTvTime1_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvTime1_IncallAndHold);
        mTvCodec1_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCodec1_IncallAndHold);
        mIvPicture1_IncallAndHold = (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivContactImage1_IncallAndHold);
        mTvDisplayName2_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvDisplayName2_IncallAndHold);
        mTvExtension2_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvExtension2_IncallAndHold);
        mTvCallState2_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCallState2_IncallAndHold);
        mTvTime2_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvTime2_IncallAndHold);
        mTvCodec2_IncallAndHold = (TextView) mIncallAndHoldLayout.findViewById(R.id.tvCodec2_IncallAndHold);
        mIvPicture2_IncallAndHold = (ImageView) mIncallAndHoldLayout.findViewById(R.id.ivContactImage2_IncallAndHold);

        mBtnSpeakerphone_IncallAndHold = (Button) mIncallAndHoldLayout.findViewById(R.id.btnSpeakerphone_IncallAndHold);
        mBtnMute_IncallAndHold = (Button) mIncallAndHoldLayout.findViewById(R.id.btnMute_IncallAndHold);

        mTvDisplayName1_IncallAndHold.setSelected(true);
        mTvDisplayName2_IncallAndHold.setSelected(true);
        mTvCallState1_IncallAndHold.setSelected(true);
        mTvCallState2_IncallAndHold.setSelected(true);

        mInConferenceLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), com.lanvino.voip.R.layout.phone_in_conference, null);

        int[] inConferenceBtnIds = new int[] {
                R.id.btnSplit_InConference,
                R.id.btnHangupAllCalls_InConference,
                R.id.btnMute_InConference,
                R.id.btnDtmfKeypad_InConference,
                R.id.btnSpeakerphone_InConference
        };

        for (int id : inConferenceBtnIds) {
            mInConferenceLayout.findViewById(id).setOnClickListener(this);
        }
        mTvDisplayName1_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvDisplayName1_InConference);
        mTvExtension1_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvExtension1_InConference);
        mTvCallState1_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvCallState1_InConference);
        mTvTime1_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvTime1_InConference);
        mTvCodec1_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvCodec1_InConference);
        mIvPicture1_InConference = (ImageView) mInConferenceLayout.findViewById(R.id.ivContactImage1_InConference);
        mTvDisplayName2_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvDisplayName2_InConference);
        mTvExtension2_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvExtension2_InConference);
        mTvCallState2_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvCallState2_InConference);
        mTvTime2_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvTime2_InConference);
        mTvCodec2_InConference = (TextView) mInConferenceLayout.findViewById(R.id.tvCodec2_InConference);
        mIvPicture2_InConference = (ImageView) mInConferenceLayout.findViewById(R.id.ivContactImage2_InConference);

        mBtnSpeakerphone_InConference = (Button) mInConferenceLayout.findViewById(R.id.btnSpeakerphone_InConference);
        mBtnMute_InConference = (Button) mInConferenceLayout.findViewById(R.id.btnMute_InConference);

        mTvDisplayName1_InConference.setSelected(true);
        mTvDisplayName2_InConference.setSelected(true);
        mTvCallState1_InConference.setSelected(true);
        mTvCallState2_InConference.setSelected(true);
    }

    /**
     * The call count picks the layout: zero logs an error and does nothing else, not even starting
     * the timer; one gives the single-call layout; two or more give the conference layout when
     * either of the first two calls reports getInConference(), and the hold layout otherwise. The
     * ticking task is then scheduled with no initial delay, which only works if leaveScreen
     * replaced it since the previous showScreen, because a Timer rejects a task it has already
     * scheduled.
     */
    @Override
    public void showScreen() {
        // hardware volume keys control the voice call stream
        mPhoneTab.getMainAct().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
        if (mCalls.size() == 0) {
            Log.e("UI", "IncallPhoneScreen::showScreen() - number of calls is zero");
        } else {
            mCall1 = mCalls.get(0);
            if (mCalls.size() < 2) {
                showIncallScreen();
            } else {
                mCall2 = mCalls.get(1);
                if (mCall1.getInConference() || mCall2.getInConference()) {
                    showInConferenceScreen();
                } else {
                    showIncallAndHoldScreen();
                }
            }
            
            // start "time spent from the start of the call" timer for each call being rendered
            mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, 1000);
            mOtherSettings = new ISettings.OtherSettings();
            mOtherSettings = mPhoneTab.getMainAct().getUIController().getSettings().readOtherSettings(mOtherSettings);
            
            // The tab's proximity-sensor lock makes activation happen once: while the lock is set,
            // later showScreen calls skip activateProximitySensor.
            if (!mPhoneTab.getProximitySensorLock()) {
                mPhoneTab.getMainAct().activateProximitySensor();
                mPhoneTab.setProximitySensorLock(true);
            }
        }
    }

    /**
     * Fills the single-call layout from mCall1 and attaches it. Without a display name, the
     * formatted number moves up to the name line and the number line is emptied; with a name, the
     * name sits over the number. When Utils.isMetaswitch() is true the number shown is the result
     * of Validator.getMetaswitchFormattedNumber instead of the formatPhoneNumber result.
     */
    private void showIncallScreen() {
        // This layout has no second call, so the reference left from an earlier two-call layout is
        // dropped.
        mCall2 = null;
        mCurrentIncallLayout = EIncallLayout.eIncall;

        //remote user
        String strExtension1 = formatPhoneNumber(mCall1.getRemoteUser());
        String strDisplayName1 = mCall1.getRemoteDisplayName();
        
        String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(strExtension1);
        String emptyExtension = "";
        // Saved before the empty-name swap blanks strExtension1, so the equals test below still
        // sees the full number; the test is true either when the name was empty or when the remote
        // name is exactly that number.
        String fullExtenison = strExtension1;
        
        if (TextUtils.isEmpty(strDisplayName1)) {
            strDisplayName1 = strExtension1;
            strExtension1 = emptyExtension;
        }
        
        // Under Utils.isMetaswitch() the formatted number replaces the raw one: on the name line
        // when the name is just the number, otherwise on the line beneath a real name.
        if (Utils.isMetaswitch()) {
            if (strDisplayName1.equals(fullExtenison)) {
                mTvDisplayName_Incall.setText(formattedMetaswitchExtension);
                mTvExtension_Incall.setText(emptyExtension);
            } else {
                mTvDisplayName_Incall.setText(strDisplayName1);
                mTvExtension_Incall.setText(formattedMetaswitchExtension);
            }
        } else {
            mTvDisplayName_Incall.setText(strDisplayName1);
            mTvExtension_Incall.setText(strExtension1);
        }
        
        String strMediaCodec = mCall1.getMediaCodec();
        Boolean isEncrypted = mCall1.getIsAudioEncrypted();
        
        // Chooses between the tEncryptedCodec and tCodec templates, each filled with the same
        // codec name.
        if (isEncrypted) {
            String strCodecToShow = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec);
            mTvCodec_Incall.setText(strCodecToShow);
        } else {
            String strCodecToShow = LocalString.getStr(R.string.tCodec, strMediaCodec);
            mTvCodec_Incall.setText(strCodecToShow);
        }

        //image
        if (mCall1.getPhoto() != null) {
            Bitmap image = mCall1.getPhoto();
            mIvPicture_Incall.setImageBitmap(image);
        } else {
            mIvPicture_Incall.setImageResource(R.drawable.android_picture);
        }

        //call controls
        boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
        // The button is drawn from the sound manager's live speaker state, not from a value kept
        // here, so it matches whatever screen last changed the speaker.
        _updateSpeakerBtn(mBtnSpeakerphone_Incall, bSpeakerphoneOn);

        boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
        // Writes the controller's own mute state straight back to it, so the microphone and the
        // button drawn next agree.
        mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
        _updateMuteBtn(mBtnMute_Incall, bMicrMuteOn);

        // Hold button state comes from mCall1.getOnHold(); the hold case in onClick does not
        // redraw it, so it changes only when this method runs again.
        _updateHoldBtn(mBtnHoldCall_Incall, mCall1.getOnHold());

        String callStateText = "";
        
        // Local hold wins over remote hold: a call held at both ends shows tOnHold.
        if (mCall1.getOnHold()) {
            callStateText = LocalString.getStr(R.string.tOnHold);
        } else if (mCall1.getRemoteHold()) {
            callStateText = LocalString.getStr(R.string.tOnHoldbyOtherParty);
        } else { // default text
            callStateText = LocalString.getStr(R.string.tInCall);
        }
        
        // The layout is attached only after all its views are filled; addView fails on a view that
        // still has a parent, so this layout must be out of the frame layout before the method
        // runs again.
        mTvCallState_Incall.setText(callStateText);

        // add all the incall layout to phone tab
        mPhoneTab.getFrameLayout().addView(mIncallLayout);
    }
    
    /**
     * Draws the mute button for one state: muted gives the btn_mute_on icon, the unmute label, red
     * text and the concave background; unmuted gives the off icon, the mute label, dimmed gray
     * text and the flat background. All three layouts use it, each with its own button.
     */
    private void _updateMuteBtn(Button muteButton, boolean bMuted) {
        muteButton.setCompoundDrawablesWithIntrinsicBounds(  0, 
                                                             !bMuted ? R.drawable.btn_mute_off : R.drawable.btn_mute_on,  
                                                             0, 
                                                             0);
        muteButton.setText(!bMuted ? R.string.tMuteButton : R.string.tUnmuteButton);
        muteButton.setTextColor(mPhoneTab.getMainAct().getResources().getColor(!bMuted ? R.color.textGrayDimmed : R.color.textRed));
        muteButton.setBackgroundResource(bMuted ? R.drawable.dialer_button_bkg_concave : R.drawable.dialer_button_bkg);
    }
    
    /**
     * On hold gives the hold-on icon, the unhold label, orange text and the concave background;
     * otherwise the hold-off icon, the hold label and dimmed gray text. Only the single-call
     * layout has a hold button.
     */
    private void _updateHoldBtn(Button holdButton, boolean bOnHold) {
        holdButton.setCompoundDrawablesWithIntrinsicBounds(  0,
                                                             bOnHold ? R.drawable.btn_hold_on : R.drawable.btn_hold_off,
                                                             0, 
                                                             0);
        holdButton.setText(bOnHold ? R.string.tUnholdButton : R.string.tHoldButton);
        holdButton.setTextColor(mPhoneTab.getMainAct().getResources().getColor(bOnHold ? R.color.textOrange : R.color.textGrayDimmed));
        holdButton.setBackgroundResource(bOnHold ? R.drawable.dialer_button_bkg_concave : R.drawable.dialer_button_bkg);
    }
    
    /**
     * The label names what a press would do, so with the speaker on the button shows the off
     * label, in red on the concave background.
     */
    private void _updateSpeakerBtn(Button speakerButton, boolean bSpeakerphoneOn) {
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(  0,
                                                                bSpeakerphoneOn ? R.drawable.btn_speakerphone_on : R.drawable.btn_speakerphone_off,
                                                                0,
                                                                0);
        speakerButton.setText(bSpeakerphoneOn ? R.string.tSpeakerphoneOffButton : R.string.tSpeakerphoneOnButton);
        speakerButton.setTextColor(mPhoneTab.getMainAct().getResources().getColor(bSpeakerphoneOn ? R.color.textRed : R.color.textGrayDimmed));
        speakerButton.setBackgroundResource(bSpeakerphoneOn ? R.drawable.dialer_button_bkg_concave : R.drawable.dialer_button_bkg);
    }

    /**
     * Puts the active call in slot 1 and the held call in slot 2, deciding by mCall1.getOnHold()
     * alone. If mCall1 is held, mCall2 goes to slot 1; if neither is held, mCall1 stays in slot 1;
     * if both are held, mCall2 still lands in slot 1. onTimeout applies the same test when writing
     * the two time lines, so the times follow the slots.
     */
    private void showIncallAndHoldScreen() {
        CallData incallCall, onHoldCall;
        mCurrentIncallLayout = EIncallLayout.eIncallAndHold;

        incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
        onHoldCall = mCall1.getOnHold() ? mCall1 : mCall2;

        //remote user incall
        String strExtension1 = formatPhoneNumber(incallCall.getRemoteUser());
        String strDisplayName1 = incallCall.getRemoteDisplayName();
        
        String formattedMetaswitchExtension1 = Validator.getMetaswitchFormattedNumber(strExtension1);
        String emptyExtension1 = "";
        // As in the single-call screen, captured before the empty-name swap so the isMetaswitch()
        // test can compare against the full number.
        String fullExtension1 = strExtension1;
        
        if (TextUtils.isEmpty(strDisplayName1)) {
            strDisplayName1 = strExtension1;
            strExtension1 = emptyExtension1;
        }

        //remote user onhold
        String strExtension2 = formatPhoneNumber(onHoldCall.getRemoteUser());
        String strDisplayName2 = onHoldCall.getRemoteDisplayName();
        
        String formattedMetaswitchExtension2 = Validator.getMetaswitchFormattedNumber(strExtension2);
        String emptyExtension2 = "";
        String fullExtension2 = strExtension2;
        
        if (TextUtils.isEmpty(strDisplayName2)) {
            strDisplayName2 = strExtension2;
            strExtension2 = emptyExtension2;
        }
        
        // The same Metaswitch rule as the single-call screen, applied to each slot on its own.
        // A slot that shows a bare number gets the formatted number on its name line. A named
        // slot keeps the formatted number underneath its name.
        if (Utils.isMetaswitch()) {
            // In a slot whose name equals the number, the line below gets strExtension, which is
            // empty when the name was empty but still holds the unformatted number when the remote
            // name itself is that number.
            if (strDisplayName2.equals(fullExtension2) || strDisplayName1.equals(fullExtension1)) {
                if (strDisplayName1.equals(fullExtension1)) {
                    mTvDisplayName1_IncallAndHold.setText(formattedMetaswitchExtension1);
                    mTvExtension1_IncallAndHold.setText(strExtension1);
                } else {
                    mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
                    mTvExtension1_IncallAndHold.setText(formattedMetaswitchExtension1);
                }
                
                if (strDisplayName2.equals(fullExtension2)) {
                    mTvDisplayName2_IncallAndHold.setText(formattedMetaswitchExtension2);
                    mTvExtension2_IncallAndHold.setText(strExtension2);
                } else {
                    mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
                    mTvExtension2_IncallAndHold.setText(formattedMetaswitchExtension2);
                }
            } else {
                mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
                mTvExtension1_IncallAndHold.setText(formattedMetaswitchExtension1);
                mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
                mTvExtension2_IncallAndHold.setText(formattedMetaswitchExtension2);
            }
        } else {
            mTvDisplayName1_IncallAndHold.setText(strDisplayName1);
            mTvExtension1_IncallAndHold.setText(strExtension1);
            mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
            mTvExtension2_IncallAndHold.setText(strExtension2);
        }
        
        //codec type
        String strMediaCodec1 = incallCall.getMediaCodec();
        String strMediaCodec2 = onHoldCall.getMediaCodec();

        Boolean bIsEncrypted1 = incallCall.getIsAudioEncrypted();
        Boolean bIsEncrypted2 = onHoldCall.getIsAudioEncrypted();

        // Each slot chooses the encrypted or plain codec template from its own call, as the
        // single-call screen does.
        mTvCodec1_IncallAndHold.setText(bIsEncrypted1 ? LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec1) : LocalString.getStr(R.string.tCodec, strMediaCodec1));
        mTvCodec2_IncallAndHold.setText(bIsEncrypted2 ? LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec2) : LocalString.getStr(R.string.tCodec, strMediaCodec2));

        //image
        if (incallCall.getPhoto() != null) {
            Bitmap image = incallCall.getPhoto();
            mIvPicture1_IncallAndHold.setImageBitmap(image);
        } else {
            mIvPicture1_IncallAndHold.setImageResource(R.drawable.android_picture);
        }

        if (onHoldCall.getPhoto() != null) {
            Bitmap image = onHoldCall.getPhoto();
            mIvPicture2_IncallAndHold.setImageBitmap(image);
        } else {
            mIvPicture2_IncallAndHold.setImageResource(R.drawable.android_picture);
        }

        //call controls
        boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
        _updateSpeakerBtn(mBtnSpeakerphone_IncallAndHold, bSpeakerphoneOn);

        boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
        mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
        _updateMuteBtn(mBtnMute_IncallAndHold, bMicrMuteOn);

        String strCallState1;
        
        // Slot 1 usually reads tInCall because its call was chosen as not held; it reads tOnHold
        // only when both calls are held, and tOnHoldbyOtherParty when the far end holds it.
        if (incallCall.getOnHold()) {
            strCallState1 = LocalString.getStr(R.string.tOnHold);
        } else if (incallCall.getRemoteHold()) {
            strCallState1 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
        } else {
            strCallState1 = LocalString.getStr(R.string.tInCall);
        }
        
        String callStateText = "";
        
        // Slot 2 normally reads tOnHold; it shows another state only when neither call is held,
        // which leaves mCall2 in this slot.
        if (onHoldCall.getOnHold()) {
            callStateText = LocalString.getStr(R.string.tOnHold);
        } else if (onHoldCall.getRemoteHold()) {
            callStateText = LocalString.getStr(R.string.tOnHoldbyOtherParty);
        } else {
            callStateText = LocalString.getStr(R.string.tInCall);
        }
        
        mTvCallState1_IncallAndHold.setText(strCallState1);
        mTvCallState2_IncallAndHold.setText(callStateText);

        // add all the incall-and-hold layout to phone tab
        mPhoneTab.getFrameLayout().addView(mIncallAndHoldLayout);
    }

    /**
     * Fills both conference slots in list order with the same name, number, codec and photo rules
     * as the hold layout. Unlike the other layouts, the state line here reports only a hold made
     * by the far end.
     */
    private void showInConferenceScreen() {
        mCurrentIncallLayout = EIncallLayout.eInConference;

        //remote user 1
        String strExtension1 = formatPhoneNumber(mCall1.getRemoteUser());
        String strDisplayName1 = mCall1.getRemoteDisplayName();
        
        String formattedMetaswitchExtension1 = Validator.getMetaswitchFormattedNumber(strExtension1);
        String emptyExtension1 = "";
        String fullExtension1 = strExtension1;
        
        if (TextUtils.isEmpty(strDisplayName1)) {
            strDisplayName1 = strExtension1;
            strExtension1 = emptyExtension1;
        }

        //remote user 2
        String strExtension2 = formatPhoneNumber(mCall2.getRemoteUser());
        String strDisplayName2 = mCall2.getRemoteDisplayName();
        
        String formattedMetaswitchExtension2 = Validator.getMetaswitchFormattedNumber(strExtension2);
        String emptyExtension2 = "";
        String fullExtension2 = strExtension2;
        
        if (TextUtils.isEmpty(strDisplayName2)) {
            strDisplayName2 = strExtension2;
            strExtension2 = emptyExtension2;
        }
        
        // Same per-slot rule as the hold layout; the outer else writes exactly what both inner
        // else branches would, so the outer test only groups cases.
        if (Utils.isMetaswitch()) {
            if (strDisplayName2.equals(fullExtension2) || strDisplayName1.equals(fullExtension1)) {
                if (strDisplayName1.equals(fullExtension1)) {
                    mTvDisplayName1_InConference.setText(formattedMetaswitchExtension1);
                    mTvExtension1_InConference.setText(strExtension1);
                } else {
                    mTvDisplayName1_InConference.setText(strDisplayName1);
                    mTvExtension1_InConference.setText(formattedMetaswitchExtension1);
                }
                
                if (strDisplayName2.equals(fullExtension2)) {
                    mTvDisplayName2_InConference.setText(formattedMetaswitchExtension2);
                    mTvExtension2_InConference.setText(strExtension2);
                } else {
                    mTvDisplayName2_InConference.setText(strDisplayName2);
                    mTvExtension2_InConference.setText(formattedMetaswitchExtension2);
                }
                
            } else {
                mTvDisplayName1_InConference.setText(strDisplayName1);
                mTvExtension1_InConference.setText(formattedMetaswitchExtension1);
                mTvDisplayName2_InConference.setText(strDisplayName2);
                mTvExtension2_InConference.setText(formattedMetaswitchExtension2);
            }
        } else {
            mTvDisplayName1_InConference.setText(strDisplayName1);
            mTvExtension1_InConference.setText(strExtension1);
            mTvDisplayName2_InConference.setText(strDisplayName2);
            mTvExtension2_InConference.setText(strExtension2);
        }
        
        //codec type
        String strMediaCodec1 = mCall1.getMediaCodec();
        String strMediaCodec2 = mCall2.getMediaCodec();
        
        Boolean isEncrypted1 = mCall1.getIsAudioEncrypted();
        Boolean isEncrypted2 = mCall2.getIsAudioEncrypted();
        
        new String("");
        String strCodecToShow1;
        
        if (isEncrypted1) {
            strCodecToShow1 = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec1);
        } else {
            strCodecToShow1 = LocalString.getStr(R.string.tCodec, strMediaCodec1);
        }
        
        new String("");
        String strCodecToShow2;
        
        if (isEncrypted2) {
            strCodecToShow2 = LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec2);
        } else {
            strCodecToShow2 = LocalString.getStr(R.string.tCodec, strMediaCodec2);
        }
        
        mTvCodec1_InConference.setText(strCodecToShow1);
        mTvCodec2_InConference.setText(strCodecToShow2);

        //image 1
        if (mCall1.getPhoto() != null) {
            Bitmap image = mCall1.getPhoto();
            mIvPicture1_InConference.setImageBitmap(image);
        } else {
            mIvPicture1_InConference.setImageResource(R.drawable.android_picture);
        }

        //image 2
        if (mCall2.getPhoto() != null) {
            Bitmap image = mCall2.getPhoto();
            mIvPicture2_InConference.setImageBitmap(image);
        } else {
            mIvPicture2_InConference.setImageResource(R.drawable.android_picture);
        }

        //call controls
        boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
        _updateSpeakerBtn(mBtnSpeakerphone_InConference, bSpeakerphoneOn);

        boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
        mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
        _updateMuteBtn(mBtnMute_InConference, bMicrMuteOn);

        String strCallState1;
        
        // With no remote hold the line gets a single space rather than the empty string.
        if (mCall1.getRemoteHold()) {
            strCallState1 = LocalString.getStr(R.string.tOnHoldbyOtherParty);
        } else {
            strCallState1 = " ";
        }
        
        String callStateText = "";
        
        if (mCall2.getRemoteHold()) {
            callStateText = LocalString.getStr(R.string.tOnHoldbyOtherParty);
        } else {
            callStateText = " ";
        }
        
        mTvCallState1_InConference.setText(strCallState1);
        mTvCallState2_InConference.setText(callStateText);

        // add all the in-conference layout to phone tab
        mPhoneTab.getFrameLayout().addView(mInConferenceLayout);
    }

    /**
     * One listener serves all three layouts and tells buttons apart by view id; each id belongs to
     * one layout, so each case acts on the calls that layout shows. Only the mute and speaker
     * cases redraw their button at once; the other cases leave the layout as it is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // buttons on InConferenceLayout
        case R.id.btnSplit_InConference:
            // Split first, then hold mCall2 and resume mCall1, leaving mCall1 as the active call
            // and mCall2 held; the return values of these three calls are not checked.
            mPhoneTab.getPhoneUiController().splitConference(mCall1.getCallId(), mCall2.getCallId());
            mPhoneTab.getPhoneUiController().hold(mCall2.getCallId());
            mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
            break;

        case R.id.btnHangupAllCalls_InConference:
            // A false result from hangupAll becomes a phone-category error on the status bar;
            // nothing else changes here.
            boolean bResult = mPhoneTab.getPhoneUiController().hangupAll();

            if (!bResult) {
                mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            }
            
            break;

        case R.id.btnMute_InConference: {
            boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
            // Toggles from the controller's state rather than the button's look, so a mute changed
            // on another screen is still flipped the right way; the ternary is plain negation.
            bMicrMuteOn = !bMicrMuteOn ? true : false;
            mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
            _updateMuteBtn(mBtnMute_InConference, bMicrMuteOn);
            break;
        }

        case R.id.btnDtmfKeypad_InConference:
            // The DTMF keypad is a separate phone screen, and the keypad buttons of all three
            // layouts lead to it.
            mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
            break;

        case R.id.btnSpeakerphone_InConference: {
            // toggleSpeakerphone returns the new state, which goes straight to the button.
            boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
            _updateSpeakerBtn(mBtnSpeakerphone_InConference, bSpeakerphoneOn);
            break;
        }

        // buttons on IncallLayout
        case R.id.btnAddCall_Incall:
            // The current call is held first unless it already is, then the add-call screen takes
            // over.
            if (!mCall1.getOnHold()) {
                mPhoneTab.getPhoneUiController().hold(mCall1.getCallId());
            }
            mPhoneTab.showScreen(EPhoneScreen.eInCallAddPhoneScreen);
            break;

        case R.id.btnHangupCall_Incall:
            // Ends mCall1, the only call this layout shows, and reports a false result on the
            // status bar.
            boolean result = mPhoneTab.getPhoneUiController().hangup(mCall1.getCallId());
            if (!result) {
                mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            }
            break;

        case R.id.btnHoldCall_Incall:
            // Toggles from the call's own hold flag, asking for resume when it is held and hold
            // otherwise.
            if (mCall1.getOnHold()) {
                mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
            } else {
                mPhoneTab.getPhoneUiController().hold(mCall1.getCallId());
            }
            break;

        case R.id.btnMute_Incall: {
            boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
            bMicrMuteOn = !bMicrMuteOn ? true : false;
            mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
            _updateMuteBtn(mBtnMute_Incall, bMicrMuteOn);
            break;
        }

        case R.id.btnDtmfKeypad_Incall:
            mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
            break;

        case R.id.btnSpeakerphone_Incall: {
            boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
            _updateSpeakerBtn(mBtnSpeakerphone_Incall, bSpeakerphoneOn);
            break;
        }

        // buttons on IncallAndHoldLayout
        case R.id.btnDtmfKeypad_IncallAndHold:
            mPhoneTab.showScreen(EPhoneScreen.eInCallKeypadPhoneScreen);
            break;

        case R.id.btnHangupCall_IncallAndHold:
            boolean bRes;
            
            // Ends the call that is not held: mCall2 when it is active, otherwise mCall1, which is
            // also the one ended when both are held.
            if ( ! mCall2.getOnHold() ) {
                bRes = mPhoneTab.getPhoneUiController().hangup(mCall2.getCallId());
            } else {
                bRes = mPhoneTab.getPhoneUiController().hangup(mCall1.getCallId());
            }
            
            if ( ! bRes ) {
                mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            }
            
            break;

        case R.id.btnMute_IncallAndHold: {
            boolean bMicrMuteOn = mPhoneTab.getPhoneUiController().isMicrophoneMuted();
            bMicrMuteOn = !bMicrMuteOn ? true : false;
            mPhoneTab.getPhoneUiController().setMicrophoneMute(bMicrMuteOn);
            _updateMuteBtn(mBtnMute_IncallAndHold, bMicrMuteOn);
            break;
        }

        case R.id.btnSpeakerphone_IncallAndHold: {
            boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().toggleSpeakerphone();
            _updateSpeakerBtn(mBtnSpeakerphone_IncallAndHold, bSpeakerphoneOn);
            break;
        }

        case R.id.btnConference_IncallAndHold:
            // Any held call is resumed before the conference request, which is itself deferred
            // below.
            if (mCall1.getOnHold()) {
                mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
            }
            if (mCall2.getOnHold()) {
                mPhoneTab.getPhoneUiController().resume(mCall2.getCallId());
            }
            // The conference request is sent only after a 2 s delay posted to the main thread,
            // which follows the resume requests above. The ids are taken now, since a later
            // showScreen() with one call clears mCall2.
            final int callId1 = mCall1.getCallId(), callId2 = mCall2.getCallId();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPhoneTab.getPhoneUiController().conference(callId1, callId2);
                }
            }, 2000);
            break;

        case R.id.btnSwap_IncallAndHold:
            // Which call becomes active is left to the controller; nothing on this layout is
            // redrawn here.
            mPhoneTab.getPhoneUiController().swap();
            break;

        case R.id.btnTransferCall_IncallAndHold:
            // check if some call is on hold, in that case resume first !
            if (mCall1.getOnHold()) {
                mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
            }
            if (mCall2.getOnHold()) {
                mPhoneTab.getPhoneUiController().resume(mCall2.getCallId());
            }
            // A transfer-in-progress status message goes out before transferReplace, which gets
            // mCall1 as its first id and mCall2 as its second.
            mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall),
                StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            mPhoneTab.getPhoneUiController().transferReplace(mCall1.getCallId(), mCall2.getCallId());
            break;

        default:
            Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
            break;
        }

    }

    /**
     * One uptime sample serves every call on this tick, so both time lines advance together. A
     * call found disconnected is handed to idle(), and its time is still written on the same tick.
     */
    @Override
    public void onTimeout() {
        long uptime = SystemClock.uptimeMillis();
        String formattedMinutesAndSeconds1;

        //check if call is disconnected, so we can remove it from call stack !
        if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
            mPhoneTab.getPhoneUiController().idle(mCall1.getCallId());
        }
        formattedMinutesAndSeconds1 = getFormattedCallTime(mCall1.getCallTimer(), uptime);

        String formattedMinutesAndSeconds2;
        
        switch (mCurrentIncallLayout) {
        case eIncall:
            mTvTime_Incall.setText(formattedMinutesAndSeconds1);
            break;
            
        case eInConference:
        case eIncallAndHold:
            if (mCall2 == null) {
                Log.e("UI", "it is not expected that mCall2==null !!!");
            }
            // The second call gets the same disconnect check and time formatting; mCall2 is read
            // only in the two-call layouts.
            if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
                mPhoneTab.getPhoneUiController().idle(mCall2.getCallId());
            }
            formattedMinutesAndSeconds2 = getFormattedCallTime(mCall2.getCallTimer(), uptime);

            if (mCurrentIncallLayout == EIncallLayout.eInConference) {
                mTvTime1_InConference.setText(formattedMinutesAndSeconds1);
                mTvTime2_InConference.setText(formattedMinutesAndSeconds2);

            } else if (mCurrentIncallLayout == EIncallLayout.eIncallAndHold) {
                // Mirrors the slot choice in showIncallAndHoldScreen: when mCall1 is held its time
                // goes to slot 2 and mCall2's to slot 1.
                if (mCall1.getOnHold()) {
                    mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds2);
                    mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds1);
                } else {
                    mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds1);
                    mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds2);
                }
            }
            break;

        default:
            break;
        }

        // When Utils.isSamsung() holds, each tick samples the voice-call stream volume and
        // compares it with the last sample; the first sample is only stored. A rise asks for
        // changeVolume(2.0F) and a fall for changeVolume(0.4F): levels 5 then 6 give one 2.0F
        // call, 6 then 6 give none. Because there is one sample per tick, several key presses
        // within one second count as a single change.
        if (Utils.isSamsung()) {
            AudioManager am = (AudioManager) mPhoneTab.getMainAct().getSystemService(Context.AUDIO_SERVICE);
            int curVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            if (mPrevVolumeLevel == -1) {
                Log.d(LOG_TAG, "Samsung first second in call");
                mPrevVolumeLevel = curVolume;
            } else {
                if (curVolume > mPrevVolumeLevel) {
                    Log.d(LOG_TAG, "Samsung in call volume increased");
                    mPhoneTab.getPhoneUiController().changeVolume(2.0F);
                } else if (curVolume < mPrevVolumeLevel) {
                    Log.d(LOG_TAG, "Samsung in call volume decreased");
                    mPhoneTab.getPhoneUiController().changeVolume(0.4F);
                }

                mPrevVolumeLevel = curVolume;
            }
        }
    }

    /**
     * Cancels only the task, not the Timer, so the same Timer can take the new task on the next
     * showScreen; the replacement is needed because a cancelled TimerTask cannot be scheduled
     * again.
     */
    @Override
    public void leaveScreen() {
        Log.d(LOG_TAG, "InCallPhoneScreen - leaveScreen()");

        // stop the "timer for each call" for this call layout being closed
        mTickingTask.cancel();
        
        // recreate canceled task
        mTickingTask = new TimeoutTask(this);
    }

    /**
     * Cancelling the Timer ends its thread and drops every task still scheduled; with both
     * references cleared, this must be the last call made on this instance.
     */
    @Override
    public void onDestroyUI() {
        Log.d(LOG_TAG, "InCallPhoneScreen - onDestroyUI()");
        mTickingTimer.cancel();
        mTickingTimer = null;
        mTickingTask = null;
    }

    @Override
    public EPhoneScreen getScreenType() {
        return EPhoneScreen.eInCallPhoneScreen;
    }

    // ------------------------------------------------------------------------------------
    // HELPER functions
    /**
     * Returns the formatted call duration, from the call start time and the current time (both in ms).
     */
    private String getFormattedCallTime(long timeWhenCallStarterd, long currentTime) {
        // Worked example: a start of 1,000 ms and a current time of 62,700 ms give (61,700 + 500)
        // / 1000 = 62 s, while an elapsed 1,499 ms rounds to 1 s and 1,500 ms to 2 s. Both times
        // must come from the same clock, and onTimeout passes SystemClock.uptimeMillis.
        long timeToShow = ((currentTime - timeWhenCallStarterd) + 500) / 1000; //add 500ms to round the result in proper way
        String formattedMinutesAndSeconds;

        // Under one hour the template gets minutes and seconds, so 62 s passes 1 and 2; from 3,600
        // s on it gets hours, minutes within the hour and seconds, so 3,725 s passes 1, 2 and 5.
        if (timeToShow < 60 * 60) {
            formattedMinutesAndSeconds = LocalString.getStr(R.string.minutesAndSeconds, timeToShow / 60, timeToShow % 60);
        } else {
            formattedMinutesAndSeconds = LocalString.getStr(
                R.string.hoursMinutesAndSeconds, 
                timeToShow / (60 * 60),
                (timeToShow / 60) % 60,
                timeToShow % 60);
        }

        return formattedMinutesAndSeconds;
    }

}
