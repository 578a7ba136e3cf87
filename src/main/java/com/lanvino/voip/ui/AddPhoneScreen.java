/*
 * In-call dial pad for entering a second number while a call is up, either to place a new call or
 * to transfer the first call to that number. showScreen takes a fresh copy of the phone
 * controller's call list and keeps its first entry as mCall1, which the button and key handlers
 * later use to transfer or resume. These handlers therefore rely on showScreen having run first.
 * Digit, star and hash buttons insert at the cursor up to a length cap and beep, and a long press
 * on zero inserts a plus. Back, or add with empty text, returns to the in-call screen and resumes
 * mCall1 when there is one.
 */
package com.lanvino.voip.ui;

import android.content.res.Configuration;
import android.media.ToneGenerator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

class AddPhoneScreen extends PhoneScreen implements View.OnClickListener, View.OnLongClickListener {
	private final static String LOG_TAG = "PhoneTab";
	/**
	 * Inflated once in the constructor and added to the tab's frame again on each showScreen.
	 */
	private ViewGroup mInflatedLayout;   
	private EditText mEdit;

    /**
     * The length is checked before inserting, so the text can reach 63 characters; at 63 every key
     * press does nothing and plays no beep.
     */
    private int editBoxMaxSize = 63; //max number of characters in the edit box
	
	/**
	 * First call from the last copy of the call list, or null when there was no call; it is the
	 * call that gets transferred or resumed.
	 */
	private CallData mCall1;
	/**
	 * Copy taken in showScreen; its size decides whether a transfer with empty text goes ahead.
	 */
	private ArrayList<CallData> mCalls;
	
	public AddPhoneScreen(PhoneTab phoneTab) {
		super(phoneTab);
        mInflatedLayout = (ViewGroup)View.inflate(mPhoneTab.getMainAct(), R.layout.phone_add_call, null);
        
        // Every button in this array, the whole keypad included, is routed to onClick, which
        // dispatches on the view id.
        int[] buttonIds = {R.id.btnBackspace_AddCall, R.id.btnTransferCall_AddCall, R.id.btnAddCall_AddCall,
        				   R.id.btn1_AddCall, R.id.btn2_AddCall, R.id.btn3_AddCall, R.id.btn4_AddCall,
        				   R.id.btn5_AddCall, R.id.btn6_AddCall, R.id.btn7_AddCall, R.id.btn8_AddCall, 
        				   R.id.btn9_AddCall, R.id.btn0_AddCall, R.id.btnHash_AddCall, R.id.btnAsterisk_AddCall};
        
        for (int i : buttonIds) {
        	mInflatedLayout.findViewById(i).setOnClickListener(this);
		}
        
        mEdit = (EditText)mInflatedLayout.findViewById(R.id.editText_AddCall);
        
        // Zero also gets a long-click handler, which inserts a plus sign.
        ImageButton zeroButton = (ImageButton) mInflatedLayout.findViewById(R.id.btn0_AddCall);
        zeroButton.setLongClickable(true);
    	zeroButton.setOnLongClickListener(this);	
	}

	@Override
	public void showScreen() {
		// Taken on every show so that mCall1 matches the calls active at that moment.
		mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
		if(mCalls.size() > 0)
			mCall1 = mCalls.get(0);
		else
			mCall1 = null;
		
        Configuration config = mPhoneTab.getMainAct().getResources().getConfiguration();
        // In any non-portrait orientation the keypad block is hidden, when the current layout has
        // it, and focus moves to the edit box for keyboard entry.
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {        	
        	View viewDialButtons = mInflatedLayout.findViewById(R.id.rlDtmfButtons_AddCall);
        	if (viewDialButtons != null) {
        		viewDialButtons.setVisibility(View.GONE);
        		mEdit.requestFocus();
        	}
        }
        
        mPhoneTab.getFrameLayout().addView(mInflatedLayout);

	}

	@Override
	public void onDestroyUI() {		
	}

	@Override
	public void onClick(View v) {
	    Editable textEditBox;
	    int cursorPos;
	    // Length and cursor are read once before the switch; every insert case compares this
	    // pre-insert length with editBoxMaxSize.
	    int editBoxCurrentSize = mEdit.getText().length();

	    // The selection end is the insertion point, so characters go in at the cursor, not at the
	    // end of the text.
	    cursorPos = mEdit.getSelectionEnd();
        textEditBox = mEdit.getText();

        switch(v.getId())
        {
	        case R.id.btnBackspace_AddCall:    	
	        	CharSequence cs = mEdit.getText();

	        	// Deletes the character before the cursor; at position 0 nothing changes. For
	        	// example, "123" with the cursor at 2 becomes "13" with the cursor at 1.
	        	if (cursorPos > 0) {
	        		StringBuilder tempSubStr = new StringBuilder(cs);
	        		tempSubStr.deleteCharAt(cursorPos-1);
        			tempSubStr.toString();

	        		mEdit.setText(tempSubStr);
	        		mEdit.setSelection(cursorPos-1);
	        	}
	        	break;
	        	
	        case R.id.btnTransferCall_AddCall:
	        	cs = mEdit.getText();
	        	Log.d(LOG_TAG, "Got btnAddTransfer " + cs);
	        	if (mCall1 != null) {
		        	// The transfer goes ahead when there is text or more than one call; with a
		        	// single call and empty text, a transfer error status is shown and call #1 is
		        	// resumed.
		        	if (mCalls.size() > 1 || cs.length() > 0) {
		                mPhoneTab.getPhoneUiController().transfer(mCall1.getCallId(), cs.toString(), "", true);
		        		mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + cs, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		        	} else {
		        		mPhoneTab.getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.msgTransferError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		        		mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
		        	}
	        	}
	        	// Whatever the transfer branch did, the text is cleared and the in-call screen is
	        	// shown.
	        	mEdit.setText("");
	        	mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
	        	break;
	        case R.id.btnAddCall_AddCall:
	        	cs = mEdit.getText();
	        	Log.d(LOG_TAG, "btn AddCall pressed, entered number = " +cs);
	        	// Non-empty text places a new call; empty text acts like going back and resumes
	        	// mCall1.
	        	if (cs.length() > 0) {
	        	    mPhoneTab.getPhoneUiController().call(cs.toString(), "");
	        		mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
	        	} else {
	        		// Returning to call #1 on hold
	        	    mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
	        	    if (mCall1 != null) {
	        	        mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
	        	    }
	        	}
	            break;
	        // entering digits
	        case R.id.btnAsterisk_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	// Each digit case does the same steps: insert at the cursor, write the text
	            	// back, move the cursor past the new character, and play the same
	            	// TONE_PROP_BEEP for every key. For example, "12" with the cursor at 1 plus a
	            	// press on 5 gives "152" with the cursor at 2.
	            	textEditBox.insert(cursorPos, "*");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn0_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "0");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btnHash_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "#");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn7_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "7");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn8_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "8");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn9_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "9");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn4_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "4");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);	            	
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn5_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "5");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn6_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "6");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;	            
	        case R.id.btn1_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "1");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn2_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "2");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	            break;
	        case R.id.btn3_AddCall:
	            if (editBoxCurrentSize < editBoxMaxSize) { 
	            	textEditBox.insert(cursorPos, "3");
	            	mEdit.setText(textEditBox);
	            	mEdit.setSelection(cursorPos+1);
	            	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	            }
	        	break;
	        default:
	        	Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
        }
        mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so Android does not also deliver the normal
		// click that would insert a zero.
		if (v.getId() == R.id.btn0_AddCall) {
			int cursorPos = mEdit.getSelectionEnd();
	        Editable textEditBox = mEdit.getText();	

	        int editBoxCurrentSize = mEdit.getText().length();
	        
	        // Uses the same length cap as onClick, so a plus is refused once the text holds 63
	        // characters.
	        if (editBoxCurrentSize < editBoxMaxSize) {
	        	textEditBox.insert(cursorPos, "+");
	        	mEdit.setText(textEditBox);
	        	mEdit.setSelection(cursorPos+1);	
	        	mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
	        }
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Reacts only to the first key-down of the call key (repeat count 0), so holding the key
    	// does not place repeated calls; with empty text the key is still reported as handled.
    	if ((KeyEvent.KEYCODE_CALL == keyCode) && (event.getRepeatCount() == 0)) { 
        	CharSequence strToCall = mEdit.getText();
        	if (!TextUtils.isEmpty(strToCall)) {
        	    mPhoneTab.getPhoneUiController().call(strToCall.toString(), "");
        	}
        	return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
        	// Back returns to the in-call screen, resumes mCall1 when there is one, and reports
        	// the key as handled.
        	mPhoneTab.showScreen(EPhoneScreen.eInCallPhoneScreen);
        	if (mCall1 != null) {
        	    mPhoneTab.getPhoneUiController().resume(mCall1.getCallId());
        	}
        	
        	return true;
        }
        
    	// Any other key is reported as not handled.
    	return false;	
	}

	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eInCallAddPhoneScreen;
	}
}
