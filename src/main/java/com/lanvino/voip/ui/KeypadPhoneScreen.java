/*
 * Shows a DTMF keypad over the phone tab while a call is up. showScreen takes a copy of the call
 * list and picks a confirmed call from its first two entries, with the second winning if both are
 * confirmed. It warns on the status bar when there is none and adds the keypad layout. Each digit,
 * star or hash button sends its character to the picked call through the phone controller and
 * plays the matching local tone. The back button and back key return to the in-call screen.
 */
package com.lanvino.voip.ui;

import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

class KeypadPhoneScreen extends PhoneScreen implements View.OnClickListener
{
    private static final String LOG_TAG = "PhoneTab";
    
     private ViewGroup mInflatedLayout;
     
     /**
      * The call digits are sent to; it stays null when no confirmed call was found, and digit
      * clicks are then refused.
      */
     CallData mCall;
     private ArrayList <CallData> mCalls;
     
     //--------------------------------------------------------------------------
     
     public KeypadPhoneScreen(PhoneTab phoneTab)
     {
         super(phoneTab);
         
         // Inflated once and reused; showScreen adds it to the tab's frame layout.
         mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_dtmf_keypad, null);
         
         int[] buttonIds = {
                 R.id.btnBack_DtmfKeypad,
                 R.id.btn0_DtmfKeypad,
                 R.id.btn1_DtmfKeypad,
                 R.id.btn2_DtmfKeypad,
                 R.id.btn3_DtmfKeypad,
                 R.id.btn4_DtmfKeypad,
                 R.id.btn5_DtmfKeypad,
                 R.id.btn6_DtmfKeypad,
                 R.id.btn7_DtmfKeypad,
                 R.id.btn8_DtmfKeypad,
                 R.id.btn9_DtmfKeypad,
                 R.id.btnAsterisk_DtmfKeypad,
                 R.id.btnHash_DtmfKeypad
                 };
         
         // Every keypad button, including back, routes to onClick.
         for(int i: buttonIds)
             mInflatedLayout.findViewById(i).setOnClickListener(this);
     }

    //--------------------------------------------------------------------------
     
     public void showScreen()
     {
         // A fresh copy is taken on each show, so mCall reflects the call states at that moment.
         mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
         
         mCall = null;
         if(mCalls.size() > 0)
         {
             // Example: for [held call 1, confirmed call 2] the first check leaves mCall null and
             // the second check picks call 2.
             if(mCalls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
             {
                 mCall = mCalls.get(0);
             }
                             
             if( mCalls.size() > 1)
             {
                 if(mCalls.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
                 {
                     mCall =mCalls.get(1);
                 }                    
             }
                             
             // Only a warning is shown; the keypad is still added, and later clicks report the
             // same problem as an error.
             if(mCall == null)
             {
                 // No confirmed call to send DTMF to
                 mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
             }
             
             mPhoneTab.getFrameLayout().addView(mInflatedLayout);
         }else{
             // With an empty list nothing is added, and the failure is only logged.
             Log.e(LOG_TAG, "Call list is corrupt");
         }
     }

     
     public void onClick(View v)
     {
         // The back button is handled before the null check so it still works when no confirmed
         // call exists.
         if(v.getId() == R.id.btnBack_DtmfKeypad)
         {
             mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
             return;
         }
         if(mCall == null)
         {
             // No confirmed call to send DTMF to
             mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
             return;
         }
         
         switch(v.getId())
         {
             // Each key sends its character, then plays a local tone.
             case R.id.btnAsterisk_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "*");
                 // The star key uses ToneGenerator's S tone, and the hash key below uses its P
                 // tone.
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_S);
                 break;

             case R.id.btn0_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "0");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_0);
                 break;

             case R.id.btnHash_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "#");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_P);
                 break;

             case R.id.btn7_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "7");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_7);
                 break;

             case R.id.btn8_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "8");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_8);
                 break;
                
             case R.id.btn9_DtmfKeypad:
                 
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "9");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_9);
                 break;

             case R.id.btn4_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "4");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_4);
                 break;

             case R.id.btn5_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "5");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_5);
                 break;

             case R.id.btn6_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "6");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_6);
                 break;

             case R.id.btn1_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "1");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_1);
                 break;

             case R.id.btn2_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "2");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_2);
                 break;

             case R.id.btn3_DtmfKeypad:
                 mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "3");
                 mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_DTMF_3);
                 break;
        
             default:
                 Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
                 break;     
         }
     }
     
     //--------------------------------------------------------------------------
     
     public boolean onKeyDown(int iKey, KeyEvent eventKey)
     {
         boolean bKeyHandled = false;
         // Only the back key is consumed; every other key returns false.
         if (KeyEvent.KEYCODE_BACK == iKey)
         {    
             mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
             bKeyHandled = true;
         }
         return bKeyHandled;
     }

     public EPhoneScreen getScreenType()
    {
        // Reports the in-call keypad screen type to the tab.
        return EPhoneScreen.eInCallKeypadPhoneScreen;
    }
     
     public void onDestroyUI(){}
}
