/*
 * Shows the incoming-call screen inside the phone tab and rings until the user answers or
 * declines. showScreen reads a copy of the call list and checks its first two entries. An entry in
 * incoming or early state becomes the call to answer, and the other entry becomes the active call.
 * It then starts the alerts, fills in the caller's name, number and photo, and brings the tab
 * forward. The alert is a call-waiting tone when more than one call is listed; otherwise it is the
 * contact's or the configured ringtone on a soloed ring stream, plus optional vibration and a
 * screen-waking wake lock. The accept and decline buttons hand the chosen call id to the phone
 * controller. leaveScreen stops every alert that showScreen started.
 */
package com.lanvino.voip.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

class IncomingVoipCallPhoneScreen extends PhoneScreen implements View.OnClickListener
{
    private static final String LOG_TAG = "PhoneTab";
    
     // the screen
    private ViewGroup mInflatedLayout;
    
    // The ringtone
    private Ringtone mRingtone = null;  
    /**
     * Created only when a second call is already listed; leaveScreen stops it, releases it and
     * clears the field.
     */
    private ToneGenerator mToneGenerator = null;
    /**
     * Id of the call to answer or decline; -1 means none was found, which makes showScreen report
     * a failure and show nothing.
     */
    private int mIncomingCallId = -1;
    /**
     * Id of the other listed call, which is put on hold before answering; stays -1 when the list
     * holds only the incoming call.
     */
    private int mActiveCallId = -1;

    private Vibrator mVibrator = null;
    /**
     * Repeats the vibration pulse until leaveScreen interrupts it.
     */
    private Thread mVibratorThread = null;
    
    // The call obj
    private CallData mCall, mCall1, mCall2;
    /**
     * A fresh copy is taken on every showScreen, so later changes to the controller's list do not
     * affect this screen.
     */
    private ArrayList <CallData> mCalls;
    
    /**
     * Static, so one lock is shared by every instance; it is created on the first show, acquired
     * on each show and released in leaveScreen only while held.
     */
    static PowerManager.WakeLock mWakelock = null;
    static KeyguardManager mKeyguardManager = null;
    
    
    //--------------------------------------------------------------------------
    
    public IncomingVoipCallPhoneScreen(PhoneTab phoneTab)
    {
        super(phoneTab);
        
        // Inflated once and reused on every show; showScreen adds it to the tab's frame layout.
        mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_incoming_call, null);
        
        // Attach all buttons to the handler
        int[] buttonIds = {
                R.id.btnAccept_Incoming,
                R.id.btnDecline_Incoming
        };
        
        // Both buttons route to onClick, which tells them apart by view id.
        for(int i: buttonIds)
            mInflatedLayout.findViewById(i).setOnClickListener(this);
    }
    


    //--------------------------------------------------------------------------
    
    public void showScreen()
    {
        TextView txtDisplayName;
        TextView txtExtension;
        ImageView image;
        
        ISettings settings;
        ISettings.CallSettings tCallSet = new ISettings.CallSettings();
        String sRemoteUser = new String();
        String sRemoteDisplayName = new String();
        Bitmap pPhoto = null;
        
        // Reset so that ids and the call left over from an earlier show cannot leak into this one.
        mCall = null;
        mIncomingCallId = -1;
        mActiveCallId = -1;
        
        mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
        
        if(mCalls.size() > 0)
        {
            mCall1 = mCalls.get(0);
            Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().ordinal());
            
            // Incoming and early both count as the call to answer; any other state marks the first
            // entry as the active call.
            if (  mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY )
            {
                // the firs call is the incoming call
                mIncomingCallId = mCall1.getCallId();
                mCall = mCalls.get(0);
                
                sRemoteUser = formatPhoneNumber(mCall1.getRemoteUser());
                sRemoteDisplayName = mCall1.getRemoteDisplayName();
            } 
            else 
            {
                // the first call is the active call
                mActiveCallId = mCall1.getCallId();
            }
            
            // The second entry is checked the same way. If both entries are ringing, the second
            // wins because it is examined last. Example: the list [confirmed call 3, incoming call
            // 7] gives mActiveCallId 3, mIncomingCallId 7 and mCall as the second entry.
            if ( mCalls.size() > 1 )
            {
                mCall2 = mCalls.get(1);
                if (  mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY )
                {
                    // the second call is the incoming call
                    mIncomingCallId = mCall2.getCallId();
                    mCall = mCalls.get(1);
                    
                    sRemoteUser = formatPhoneNumber(mCall2.getRemoteUser());
                    sRemoteDisplayName = mCall2.getRemoteDisplayName();
                }
                else
                {
                    // the active call is the second call
                    mActiveCallId = mCall2.getCallId();
                }
                Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().ordinal());
            }
            else
            {
                // Cleared so a second call from an earlier show is not kept.
                mCall2 = null;
            }
    
            
            
            
            
            // Neither entry was incoming or early, so no tone, vibration, wake lock or layout is
            // started, and the failure goes to the status bar.
            if (mIncomingCallId == -1)
            {
                Log.e(LOG_TAG, "Incoming Call State Failure");
                mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                return;
            }
            
            if ( mCall != null)
            {
                if(mCall.getPhoto() != null)
                {
                    pPhoto = mCall.getPhoto();
                }
            }
            
            settings = mPhoneTab.getUiController().getSettings();
            // Fills tCallSet with the stored ringtone, vibrate and ring flags used below.
            tCallSet = settings.readCallSettings(tCallSet);
            
            // another call already exists
            if(mCalls.size() > 1)
            {
                // play the call waiting tone instead of the ringtone
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                // With a call already present, only the waiting tone is played on the voice-call
                // stream, and the ringtone settings are ignored.
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            }else{
                //only plays incoming ring tone for one on one incoming call
                
                if(tCallSet.mBoolPlayRingtone)
                {
                    // The per-contact ringtone is looked up by the formatted remote user and
                    // parsed as a URI.
                    String sRingtone = ContactsHelper.getRingTone(sRemoteUser);
                    if (sRingtone != null)
                    {
                        mRingtone = RingtoneManager.getRingtone(mPhoneTab.getMainAct(), Uri.parse(sRingtone));
                    } 
                    else 
                    {
                        Log.i(LOG_TAG, "showUI() called, using default ringtone no ringtone found for user = " + sRemoteUser);
                    }
                    
                    // The ringtone from the settings is used only when no contact ringtone
                    // resolved.
                    if (mRingtone == null && tCallSet.mUriRingtone != null)
                    {
                        mRingtone = RingtoneManager.getRingtone(mPhoneTab.getMainAct(), tCallSet.mUriRingtone);
                    }
                    
                    if (mRingtone == null)
                    {
                        Log.i(LOG_TAG, "showUI() called, default ringtone is null !");
                    } else if(!mRingtone.isPlaying()) {
                        Log.d(LOG_TAG, "IncomingVoipPhoneScreen playing ringtone is started !");
                        AudioManager audManager = (AudioManager) mPhoneTab.getMainAct().getSystemService(Context.AUDIO_SERVICE);
                        // Soloing the ring stream keeps other streams quiet while ringing;
                        // leaveScreen turns the solo off.
                        audManager.setStreamSolo(AudioManager.STREAM_RING, true);
                        mRingtone.play();
                    }                   
                }
            }
    
            // Vibration depends only on its own setting, so it also runs for a waiting call.
            if(tCallSet.mBoolVibrate)  
            {
                vibrate();
            }
    
    
            if (mWakelock == null) {
                PowerManager pm = (PowerManager) mPhoneTab.getMainAct().getSystemService(Context.POWER_SERVICE);
                // The screen-bright and acquire-causes-wakeup flags turn the display on when the
                // lock is acquired.
                mWakelock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "IncomingVoipCallPhoneScreen");
            }
            mWakelock.acquire();    
            
             
            
            txtDisplayName = (TextView) (mInflatedLayout.findViewById(R.id.tvDisplayName_Incoming));
            // set remote user
            txtExtension = (TextView) (mInflatedLayout.findViewById(R.id.tvExtension_Incoming));
            // Used only in the Metaswitch branch below.
            String sExt = Validator.getMetaswitchFormattedNumber(sRemoteUser);
            
            // Example: with display name "Ann", the name goes on the top line and the number below
            // it; with an empty display name, the number moves to the top line and the lower line
            // is blanked.
            if (Utils.isMetaswitch()){                
                if(sRemoteDisplayName.length() > 0)
                {
                    txtDisplayName.setText(sRemoteDisplayName);
                    txtExtension.setText(sExt);    
                }else{
                    txtDisplayName.setText(sExt);
                    txtExtension.setText("");
                }
            }
            else
            {   //Display name exists
                if(sRemoteDisplayName.length() > 0)
                {
                    txtDisplayName.setText(sRemoteDisplayName);
                    txtExtension.setText(sRemoteUser);    
                }
                else
                {             
                    txtDisplayName.setText(sRemoteUser);
                    txtExtension.setText("");
                }
            }
            // set contact image (if any)
            image = (ImageView) (mInflatedLayout.findViewById(R.id.ivContactImage_Incoming));
            // Falls back to a built-in picture when the call has no photo.
            if(pPhoto != null)
            {                
                image.setImageBitmap(pPhoto);                               
            }
            else
            {
                image.setImageResource(R.drawable.android_picture);
            }
            
            // The layout is attached only after it is filled, and then the activity and tab are
            // brought forward and the phone tab is selected.
            mPhoneTab.getFrameLayout().addView(mInflatedLayout);
            moveMainActAndPhoneTabToForeground();
            
            mPhoneTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
            
        }else{
            // An empty list reaches here, and the user gets the same failure message.
            Log.e(LOG_TAG, "Call list is corrupt");
            mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }
    }

    
    /**
     * Each loop pulses for 500 ms and then sleeps 1000 ms, giving about 500 ms of vibration and
     * 500 ms of pause per second. An interrupt during the sleep ends the loop through
     * InterruptedException. An interrupt at any other point is seen by the isInterrupted check.
     */
    private void vibrate()
    {
        mVibrator =
            (Vibrator)mPhoneTab.getMainAct().getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null)
        {
            mVibratorThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        while (!isInterrupted())
                        {
                            mVibrator.vibrate(500);
                            Thread.sleep(1000);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.i(LOG_TAG, "vibrate() thread interruped, stop vibrating");
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "vibrate() called, error: unable to vibrate !");
                    }
                }
            };
            mVibratorThread.start();
        }
        else
        {
            Log.e(LOG_TAG, "vibrate() called, error: Unable to obtain vibrator !");
        }
    }
    
    /**
     * Every Throwable is caught, so a failing controller call only logs and does not crash the
     * click handler.
     */
    public void onClick(View v)
    {
        try 
        {
            switch(v.getId())
            {
                case R.id.btnAccept_Incoming:
                    
                    // stop ringtone
                    if ((mRingtone != null) && (mRingtone.isPlaying()))   
                    {
                        mRingtone.stop();
                        mRingtone = null;
                    }  
                    
                    // The other call is held before the answer is requested, and only when one was
                    // found in showScreen.
                    if(mActiveCallId >= 0)
                    {
                        mPhoneTab.getPhoneUiController().hold(mActiveCallId);
                    }
                    
                    // try to answer
                    Controllers.get().phone.incomingVoipCallAccepted(mIncomingCallId); 
                    break;
                    
                case R.id.btnDecline_Incoming:
                    // stop ringtone
                    if ((mRingtone != null) && (mRingtone.isPlaying()))  
                    {
                        mRingtone.stop();
                        mRingtone = null;
                    } 
                    
                    Controllers.get().phone.incomingVoipCallDeclined(mIncomingCallId);
                    
                    // After declining, the shared call data is flagged as cancelled when the
                    // incoming call was found.
                    if(mCall != null)
                    {
                        mCall.setCallCancelled(true);
                    }
                    break;

                default:
                    Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
                    break;      
            } 
        }catch ( Throwable e) {
            Log.e(LOG_TAG, "Unable to handle user action: " + e.getMessage());
        }
    }
    
    //--------------------------------------------------------------------------
    
    public void leaveScreen()
    {
        // stop ringing
        if ((mRingtone != null) && (mRingtone.isPlaying()))
        {    
            mRingtone.stop();
            mRingtone = null;
        }  
        
        if (mVibratorThread != null)
        {
            // Interrupting ends the pulse loop, and cancel below stops a pulse already in
            // progress.
            mVibratorThread.interrupt();
            mVibratorThread = null;
        }
        
        if (mVibrator != null)
        {
            mVibrator.cancel();
            mVibrator = null;
        }
        

        if (mToneGenerator != null)
        {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
        
        // The isHeld check avoids releasing a lock that is not held, which the platform rejects
        // with an exception.
        if ( mWakelock != null && mWakelock.isHeld() )
        {
            mWakelock.release();
        }
        
        AudioManager audManager = (AudioManager) mPhoneTab.getMainAct().getSystemService(Context.AUDIO_SERVICE);
        
        // Undoes the solo set when the ringtone started.
        audManager.setStreamSolo(AudioManager.STREAM_RING, false);
    }
    
    public void onDestroyUI(){}
    
    
    /**
     * While ringing, the first press of the call key and every back key press are consumed; any
     * other key returns false so the caller can handle it.
     */
    public boolean onKeyDown(int iKey, KeyEvent eventKey)
    {
        boolean bKeyHandled = false;
        if (KeyEvent.KEYCODE_CALL == iKey && eventKey.getRepeatCount() == 0)
        {    
            // Call key is consumed
            bKeyHandled = true;
        }
        else if (KeyEvent.KEYCODE_BACK == iKey)
        {
            // Back key is disabled while ringing
            Log.d(LOG_TAG, "Back key handling is disabled during an incoming call(ringing state)");
            bKeyHandled = true;
        }
        
        return bKeyHandled;
    }

    public EPhoneScreen getScreenType()
    {
        return EPhoneScreen.eIncomingVoipCallPhoneScreen;
    }
}
