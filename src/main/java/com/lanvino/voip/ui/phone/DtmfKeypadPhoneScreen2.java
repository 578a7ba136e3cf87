/*
 * Runs the in-call DTMF keypad. The constructor inflates the keypad layout once, registers this
 * object as the click listener for its twelve buttons and sets their images and backgrounds.
 * showScreen picks the confirmed call from a fresh copy of the call list and attaches the layout
 * to the tab's frame. onClick turns the pressed button into a digit string, sends it to that call
 * and plays a short beep. The back key returns to the in-call screen, or to the video screen when
 * the keypad was opened from there.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.HashMap;

class DtmfKeypadPhoneScreen2 extends PhoneScreen implements View.OnClickListener
{
	private final static String LOG_TAG = "PhoneTab"; 

	/**
	 * Target of every tone sent. It is reset and chosen again on each showScreen call, and stays
	 * null when neither of the first two calls is confirmed.
	 */
	CallData  mCall;		
	private ArrayList<CallData>  mCalls;

	/**
	 * Keyed by view id and filled in the constructor with the twelve keypad buttons.
	 */
	private HashMap<Integer, View> mButtons = new HashMap<Integer, View>();
	private ViewGroup mInflatedLayout;


//-----------------------------------  Inherited from PhoneScreen ------------------------------
	public DtmfKeypadPhoneScreen2(PhoneTab phoneTab)
	{
		super(phoneTab);

		// Inflated without a parent; showScreen attaches it to the tab's frame layout.
		mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_dtmf_keypad_2, null);

		int[] mButtonIds = new int[]{R.id.ib0_DtmfKeypad, R.id.ib1_DtmfKeypad, R.id.ib2_DtmfKeypad,
				R.id.ib3_DtmfKeypad, R.id.ib4_DtmfKeypad, R.id.ib5_DtmfKeypad, R.id.ib6_DtmfKeypad,
				R.id.ib7_DtmfKeypad, R.id.ib8_DtmfKeypad, R.id.ib9_DtmfKeypad,
				R.id.ibAsterisk_DtmfKeypad, R.id.ibHash_DtmfKeypad};
		
		// findViewById returns null for an id missing from the layout, so the layout must contain
		// all twelve ids or the next line throws.
		for (int i : mButtonIds)
		{
			View btnI = mInflatedLayout.findViewById(i);
			btnI.setOnClickListener(this);
			mButtons.put(i, btnI);
		}
		
		_applyColors();
	}


	public void showScreen()
	{
		Log.i(LOG_TAG, "DtmfKeypadPhoneScreen2.showScreen() called.");
		mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
		
		//Find the active call and send dtmf to it
		mCall = null;
		// Only the first two list entries are checked. If both are confirmed, the second one wins:
		// [CONFIRMED, CONFIRMED] selects index 1, and [ON_HOLD, CONFIRMED] also selects index 1.
		if (mCalls.size() > 0)
		{
			if(mCalls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
			{
				mCall = mCalls.get(0);
			}
				
			if(mCalls.size() > 1 && mCalls.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
			{
				mCall = mCalls.get(1);
			}
			
			// The keypad is still shown when no call is confirmed, so a later press falls into
			// onClick's null branch and reports an error.
			if(mCall == null)
				mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			
			//Show the keypad if we have at least one call
			mPhoneTab.getFrameLayout().addView(mInflatedLayout);
		}
		else
		{  
			// An empty list leaves the keypad detached, and mCall stays null.
			Log.e(LOG_TAG, "Call list is corrupt");
		}

	}// end of showScreen()


	public void onClick(View v)
	{

		// No confirmed call was found in the last showScreen, so an error is posted instead of
		// sending a tone.
		if( mCall == null)
		{
			mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		else
		{
			if( v.getId() == R.id.ib1_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "1");
			else if( v.getId() == R.id.ib2_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "2");
			else if( v.getId() == R.id.ib3_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "3");
			else if( v.getId() == R.id.ib4_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "4");
			else if( v.getId() == R.id.ib5_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "5");
			else if( v.getId() == R.id.ib6_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "6");
			else if( v.getId() == R.id.ib7_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "7");
			else if( v.getId() == R.id.ib8_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "8");
			else if( v.getId() == R.id.ib9_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "9");
			else if( v.getId() == R.id.ib0_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "0");
			else if( v.getId() == R.id.ibAsterisk_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "*");
			else if( v.getId() == R.id.ibHash_DtmfKeypad)
				mPhoneTab.getPhoneUiController().sendDtmf(mCall.getCallId(), "#");
			else
			{
				Log.e(LOG_TAG,  "onClick(), error: unexpected button pressed !");
				// Returning here skips the beep for ids that are not keypad buttons.
				return;
			}
			
			// Plays the same local beep for every key, after the digit has been handed to the
			// controller.
			mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);

		}// end of else
		
	}// end of onClick()


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if( KeyEvent.KEYCODE_BACK == keyCode)
		{
			EPhoneScreen previousScreenType = mPhoneTab.getPreviousPhoneScreen();
			// The in-call screen is always shown first; when the screen before the keypad was the
			// video screen, a second switch moves on to it.
			mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);

			if( previousScreenType != null && previousScreenType == EPhoneScreen.eInCallVideoPhoneScreen)
			{
				mPhoneTab.showScreen(EPhoneScreen.eInCallVideoPhoneScreen);
			}

			// Returning true consumes the back key; any other key is left for other handlers.
			return true;
		}   

		return false;
	}// end of onKeyDown()


	
	/**
	 * Matches the enum entry whose getPhoneScreen creates this class.
	 */
	public EPhoneScreen getScreenType()
	{ return EPhoneScreen.eInCallKeypadPhoneScreen; } 


	public void onDestroyUI()
	{
		
	}


	private void _applyColors()
	{
		// Pairs each digit button id with its image; the asterisk and hash buttons keep the images
		// set in the layout.
		int[][] pairIds = new int[][]{
				{R.id.ib0_DtmfKeypad, R.drawable.btn_dialpad_0},
				{R.id.ib1_DtmfKeypad, R.drawable.btn_dialpad_1},
				{R.id.ib2_DtmfKeypad, R.drawable.btn_dialpad_2},
				{R.id.ib3_DtmfKeypad, R.drawable.btn_dialpad_3},
				{R.id.ib4_DtmfKeypad, R.drawable.btn_dialpad_4},
				{R.id.ib5_DtmfKeypad, R.drawable.btn_dialpad_5},
				{R.id.ib6_DtmfKeypad, R.drawable.btn_dialpad_6},
				{R.id.ib7_DtmfKeypad, R.drawable.btn_dialpad_7},
				{R.id.ib8_DtmfKeypad, R.drawable.btn_dialpad_8},
				{R.id.ib9_DtmfKeypad, R.drawable.btn_dialpad_9}
			};
		
		for (int i = 0; i < pairIds.length; i++)
		{
			ImageButton buttonI = (ImageButton) mInflatedLayout.findViewById(pairIds[i][0]);
			buttonI.setImageDrawable(ColorHelper.getDrawable(pairIds[i][1]));
		}

		int[] buttonIds = new int[]{R.id.ib1_DtmfKeypad, R.id.ib2_DtmfKeypad, R.id.ib3_DtmfKeypad, R.id.ib4_DtmfKeypad,
				R.id.ib5_DtmfKeypad, R.id.ib6_DtmfKeypad, R.id.ib7_DtmfKeypad, R.id.ib8_DtmfKeypad, R.id.ib9_DtmfKeypad,
				R.id.ibAsterisk_DtmfKeypad, R.id.ib0_DtmfKeypad, R.id.ibHash_DtmfKeypad};
		
		Drawable dr;
		for (int btnIdI : buttonIds)
		{
			// ColorHelper.getDrawable is called once for each button rather than one result being
			// shared across all twelve.
			dr = ColorHelper.getDrawable(R.drawable.btn_bkg);
			mInflatedLayout.findViewById(btnIdI).setBackgroundDrawable(dr);
		}
	}

}// end of class DtmfKeypadPhoneScreen2
