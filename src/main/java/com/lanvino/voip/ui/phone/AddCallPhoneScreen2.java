/*
 * Dialpad screen shown during a call to dial an extra number or to transfer the first call. The
 * constructor inflates the layout once and registers this object as click listener on every key,
 * plus a long-click listener on zero that types '+'. showScreen() takes a snapshot of the call
 * list, remembers its first call, clears the entry field and attaches the layout to the phone tab
 * frame. onClick() either inserts a character at the caret, up to 63 characters, or performs
 * add-call, transfer or quick-start, each of which switches the tab to another phone screen.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.HashMap;

class AddCallPhoneScreen2 extends PhoneScreen implements View.OnClickListener, View.OnLongClickListener
{
	private static final String LOG_TAG = "PhoneTab";

	private EditText mEditText;

	private ViewGroup mInflatedLayout;

    //limitation of edit box input size
    private int editBoxMaxSize = 63;
    /**
     * Every key registered in the constructor, keyed by its view id.
     */
    private HashMap<Integer,View> mButtons;
	/**
	 * Snapshot of the call list taken in showScreen(); its size decides whether a transfer has a
	 * target.
	 */
	private ArrayList<CallData> mCalls;
	/**
	 * First call of the snapshot, or null when there were no calls; it is the call that gets
	 * transferred or resumed.
	 */
	private CallData mCall1;

	public AddCallPhoneScreen2(PhoneTab aPhoneTab)
	{
		super(aPhoneTab);
		
		mButtons = new HashMap<Integer,View>();

		mInflatedLayout = (ViewGroup)View.inflate(mPhoneTab.getMainAct(), R.layout.phone_add_call_2, null);

		int[] mButtonIds = {
			R.id.ibBackspace_AddCall,
			R.id.ibTransferCall_AddCall,
			R.id.ibAddCall_AddCall,
			R.id.ib1_AddCall,
			R.id.ib2_AddCall,
			R.id.ib3_AddCall,
			R.id.ib4_AddCall,
			R.id.ib5_AddCall,
			R.id.ib6_AddCall,
			R.id.ib7_AddCall,
			R.id.ib8_AddCall,
			R.id.ib9_AddCall,
			R.id.ib0_AddCall,
			R.id.ibHash_AddCall,
			R.id.ibAsterisk_AddCall
		};
		// Each id in the list must exist in the inflated layout, otherwise setOnClickListener
		// fails on a null view.
		for(int i : mButtonIds)
		{
			View btn = mInflatedLayout.findViewById(i);
			btn.setOnClickListener(this);
			mButtons.put( i, btn );
		}
		mEditText = (EditText)mInflatedLayout.findViewById(R.id.editText_AddCall);


		ImageButton aZero = (ImageButton) mInflatedLayout.findViewById(R.id.ib0_AddCall);
        // long press on the Zero button inserts '+'
		aZero.setLongClickable( true );
		aZero.setOnLongClickListener( this );

		// The quick-start button stays in its layout default state unless the settings flag is on
		// and the brand name differs from the fixed value; only then is it made visible and wired
		// to onClick().
		if( mPhoneTab.getUiController().getSettingsUICBase( ).getUICtrlEvents( ).genbandEnabled()&&!Utils.getBrandName().equals("GENBAND-V") ){
			ImageButton btnQS = (ImageButton) mInflatedLayout.findViewById(R.id.ibQuickStart_AddCall);
			btnQS.setVisibility(View.VISIBLE);
			btnQS.setOnClickListener(this);
		}
		_applyColors();
	}

	@Override
	public void showScreen()
	{
		Log.i(LOG_TAG, "AddCallPhoneScreen2.showScreen() called.");

		// A copy is taken so the list stays fixed while this screen is open.
		mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
		if(mCalls.size()>0)
			mCall1 = mCalls.get(0);
		else
			mCall1 = null;
		
		// Text is cleared each time the screen is shown, so a number typed earlier is not reused.
		mEditText.setText("");
		mPhoneTab.getFrameLayout().addView(mInflatedLayout);
		mEditText.clearFocus();
	}
	
	public void onClick(View v)
	{
		int editBoxCurrentSize; // limitation of edit box size
		int cursorPos;
		// Length and caret are read once before the branch; every key branch uses these values.
		editBoxCurrentSize = mEditText.getText().length();
		cursorPos = mEditText.getSelectionEnd();
		Editable textEditBox = mEditText.getText();


		if (v.getId() == R.id.ibAddCall_AddCall)
		{
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "btn AddCall pressed, entered number = " + cs);
			// check if the user has entered a number - else switch to the first call
			if(cs.length()>0){
				mPhoneTab.getPhoneUiController().call(cs.toString(), "");
				mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
			}		
			else
			{
				mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
				if(mCall1!=null)
					mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
			}
		}
		else if(v.getId()==R.id.ibQuickStart_AddCall){
			mPhoneTab.showScreen(EPhoneScreen.eQuickStartInCallPhoneScreen);
		}
		else if (v.getId() == R.id.ibTransferCall_AddCall)
		{
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "Got btnAddTransfer " + cs );
			
			// Without a first call nothing is sent, but the field is still cleared and the in-call
			// screen shown.
			if(mCall1!=null)
			{
				// With one call and empty text there is no target, so an error is shown and the
				// call is resumed; for example one call and text "123" transfers to "123", two
				// calls and empty text transfer with an empty target.
				if(mCalls.size() > 1 || cs.length()!=0) // if we have 2 calls or a number, then we'll have a transfer target. 
				{
					mPhoneTab.getPhoneUiController().transfer(mCall1.getCallId(), "", cs.toString(), true);
					mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(
							LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + cs,
							StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
				else
				{
					mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(
							LocalString.getStr(R.string.msgTransferError),
							StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
				}
			}
			mEditText.setText("");
			mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
		}
		else if (v.getId() == R.id.ibBackspace_AddCall)
		{
			CharSequence cs = mEditText.getText();
			// Deletes the character before the caret; for example text "1234" with caret 2 becomes
			// "134" with caret 1. At caret 0 nothing happens.
			if(cursorPos>0)
			{
				StringBuilder tempSubStr = new StringBuilder(cs);
				tempSubStr.deleteCharAt(cursorPos-1);
				cs = tempSubStr.toString(); // new string without the char before the cursor
				mEditText.setText(tempSubStr);
				mEditText.setSelection( cursorPos - 1 );
			}
		}
		else if (v.getId() == R.id.ib0_AddCall)
		{
			// Inserts at the caret, not at the end, then moves the caret past the new character;
			// for example "12" with caret at 1 becomes "102" with caret 2. Each key branch below
			// follows this pattern and plays the same beep.
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "0");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib1_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "1");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );

				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib2_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "2");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib3_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "3");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib4_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "4");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib5_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "5");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib6_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "6");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib7_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "7");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib8_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "8");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ib9_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "9");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ibAsterisk_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "*");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.ibHash_AddCall)
		{
			if( editBoxCurrentSize < editBoxMaxSize ) {
				textEditBox.insert(cursorPos, "#");
				mEditText.setText( textEditBox );
				mEditText.setSelection( cursorPos + 1 );
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else
		{
			Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
		}
		// Runs after every click, whatever branch was taken.
		mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

    /**
     * Only the zero key is handled here; returning true for it stops the normal click, so a long
     * press types just '+' instead of '0'.
     */
    public boolean onLongClick( View v ) {
        int cursorPos;
        boolean aRes = false;
        if( v.getId() == R.id.ib0_AddCall) {
            aRes = true;
            cursorPos = mEditText.getSelectionEnd();
            Editable textEditBox = mEditText.getText();
            int editBoxCurrentSize = mEditText.getText().length();
            if (editBoxCurrentSize < editBoxMaxSize) {
                textEditBox.insert(cursorPos, "+");
                mEditText.setText(textEditBox);
                mEditText.setSelection( cursorPos + 1 );
                mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		return aRes;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Call and back keys are always reported as handled, even when the call key finds an empty
		// field.
		boolean handled = true;
		if (KeyEvent.KEYCODE_CALL == keyCode && event.getRepeatCount() == 0)
		{
			CharSequence strToCall = mEditText.getText();
			if(!TextUtils.isEmpty(strToCall))
				mPhoneTab.getPhoneUiController().call(strToCall.toString(), "");
		}
		else if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// The previous screen type is read before the switch; if it was the video in-call
			// screen, the video screen is shown after the plain one.
			EPhoneScreen previousScreenType = mPhoneTab.getPreviousPhoneScreen();
			mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
			
			if(previousScreenType != null)
			{
				if(previousScreenType == EPhoneScreen.eInCallVideoPhoneScreen)
					mPhoneTab.showScreen(EPhoneScreen.eInCallVideoPhoneScreen);
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}
	
	@Override
	public EPhoneScreen getScreenType()
	{
		return EPhoneScreen.eInCallAddPhoneScreen;
	}

	public void onDestroyUI()
	{
		//Nothing to do here
	}

	/**
	 * Sets the entry text color and themed images for the ten digit keys, then the themed
	 * background for the twelve dial keys; backspace, transfer and add-call keys keep their layout
	 * appearance.
	 */
	private void _applyColors()
	{
        mEditText.setTextColor(ColorHelper.getDialpadEditBoxTextColor());

		int buttonIds[][] = { { R.id.ib0_AddCall, R.drawable.btn_dialpad_0 },
							  { R.id.ib1_AddCall, R.drawable.btn_dialpad_1 },
							  { R.id.ib2_AddCall, R.drawable.btn_dialpad_2 },
							  { R.id.ib3_AddCall, R.drawable.btn_dialpad_3 },
							  { R.id.ib4_AddCall, R.drawable.btn_dialpad_4 },
							  { R.id.ib5_AddCall, R.drawable.btn_dialpad_5 },
							  { R.id.ib6_AddCall, R.drawable.btn_dialpad_6 },
							  { R.id.ib7_AddCall, R.drawable.btn_dialpad_7 },
							  { R.id.ib8_AddCall, R.drawable.btn_dialpad_8 },
							  { R.id.ib9_AddCall, R.drawable.btn_dialpad_9 } };
		for(int i = 0; i < buttonIds.length; ++i)
		{
			ImageButton buttonI = (ImageButton)mInflatedLayout.findViewById(buttonIds[i][0]);
			buttonI.setImageDrawable(ColorHelper.getDrawable(buttonIds[i][1]));
		}

		int[] buttonIds2 = { R.id.ib1_AddCall,
							 R.id.ib2_AddCall,
							 R.id.ib3_AddCall,
							 R.id.ib4_AddCall,
							 R.id.ib5_AddCall,
							 R.id.ib6_AddCall,
							 R.id.ib7_AddCall,
							 R.id.ib8_AddCall,
							 R.id.ib9_AddCall,
							 R.id.ibAsterisk_AddCall,
							 R.id.ib0_AddCall,
							 R.id.ibHash_AddCall};
		for(int btnIdI : buttonIds2)
		{
			// A new drawable is fetched for each button rather than shared across the twelve.
			Drawable dr = ColorHelper.getDrawable(R.drawable.btn_bkg);
			mInflatedLayout.findViewById(btnIdI).setBackgroundDrawable(dr);
		}
	}
}
