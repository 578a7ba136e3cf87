/*
 * Idle dial pad: a keypad layout with an edit box, where button clicks, long clicks, the hardware
 * call key and the account chooser feed the box or start calls. Dialing goes through processDial,
 * which either fills the box with the last called number or validates the text and places a call.
 * Box text is kept in a static field: onDestroyUI writes it, showScreen reads it back, and
 * onDestroyPhoneUiCtrl clears it. The constructor registers this screen as a net-login observer,
 * so onPrimaryAccountChanged keeps the account nickname label current.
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
import android.widget.TextView;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("deprecation")
class IdlePhoneScreen extends PhoneScreen implements View.OnClickListener, View.OnLongClickListener, IAccountChooserDialogCallback, INetLoginUIObserver {
	private static final String LOG_TAG = "PhoneTab";
	
	/**
	 * Static, so the saved text is shared by every instance and outlives this screen object
	 * between onDestroyUI and the next showScreen.
	 */
	private static String smEditBoxText = "";

	AccountChooserDialog mAccountDialog;

	/**
	 * Only the keypad paths in onClick and the long-press "+" check this limit; text typed on a
	 * hardware keyboard is not checked against it.
	 */
	private int editBoxMaxSize = 63; 
	private ViewGroup mInflatedLayout;
	private EditText mEdit;
	       
	CharSequence[] mAccounts;
	private ISettings.OtherSettings mOtherSettings;
	
	private TextView mTvPrimaryAccountNickname; 		

	public IdlePhoneScreen(PhoneTab phoneTab) {
		super(phoneTab);
		
		// The observer is attached before the layout exists, so a primary account change delivered
		// during construction would reach a null mTvPrimaryAccountNickname.
		mPhoneTab.getUiController().getNetLoginUICBase().getObservable().attachObserver(this);

		mInflatedLayout = (ViewGroup) View.inflate(mPhoneTab.getMainAct(), R.layout.phone_idle, null);

		mEdit = (EditText) mInflatedLayout.findViewById(R.id.phone_edit);
	    mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		mTvPrimaryAccountNickname = (TextView) mInflatedLayout.findViewById(R.id.tvPrimaryAccountNickname_PhoneIdle);

		// Each id here must have a matching branch in onClick; a clickable id without one falls
		// through to the "Unexpected Button" log.
		int[] buttonIds = {R.id.phone_dial, R.id.phone_vm, R.id.button1, R.id.button2,
				R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8,
				R.id.button9, R.id.buttonAsterisk, R.id.button0, R.id.buttonHash, R.id.phone_backspace};
		for (int id : buttonIds) {
			mInflatedLayout.findViewById(id).setOnClickListener(this);
		}

	    // Only dial and zero get long-click handling: dial opens the account chooser, and zero
	    // inserts "+".
	    ImageButton dialButton = (ImageButton)mInflatedLayout.findViewById(R.id.phone_dial);
	    dialButton.setLongClickable(true);
		dialButton.setOnLongClickListener(this);	    

	    ImageButton zeroButton = (ImageButton)mInflatedLayout.findViewById(R.id.button0);
	    zeroButton.setLongClickable(true);
		zeroButton.setOnLongClickListener(this);	    

		// The keyboard state is read once, at construction; with a hardware keyboard exposed, the
		// on-screen keypad is hidden and focus goes to the edit box.
		Configuration config = mPhoneTab.getMainAct().getResources().getConfiguration();
		if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
		{
			View viewDialButtons = mInflatedLayout.findViewById(R.id.dialButtons);
			if (viewDialButtons != null) {
				viewDialButtons.setVisibility(View.GONE);
				mEdit.requestFocus();
			}
		}
	}
	

	@Override
	public void showScreen()
	{
		Log.i(LOG_TAG, "IdlePhoneScreen showScreen()");

		// Unmute mic.
		mPhoneTab.getPhoneUiController().setMicrophoneMute(false);

		mEdit.setText(smEditBoxText);  // Restore from last update of the view.

		String primaryAccountNickname = "";
		INetLoginUIEvents netLoginUiCtrl = mPhoneTab.getMainAct().getUIController().getNetLoginUICBase().getUICtrlEvents();
		
		// When no primary account is set, fixPrimaryAccount is asked to pick one; if it also
		// returns null, the label is left empty.
		IAccountReadOnly primaryAccount = netLoginUiCtrl.getPrimaryAccount();
		// if there is no primary account, fix it
		if (primaryAccount == null) primaryAccount = netLoginUiCtrl.fixPrimaryAccount();
		
		if (primaryAccount != null) primaryAccountNickname = primaryAccount.getNickname();
		mTvPrimaryAccountNickname.setText(primaryAccountNickname); 		

		// The inflated layout is attached to the tab's frame on every showScreen, so the caller is
		// expected to remove it between showings.
		mPhoneTab.getFrameLayout().addView(mInflatedLayout);
		
		mOtherSettings = new ISettings.OtherSettings();
		// The result of readOtherSettings replaces the freshly created object, so mOtherSettings
		// holds whatever instance it returns.
		mOtherSettings = mPhoneTab.getMainAct().getUIController().getSettings().readOtherSettings(mOtherSettings);
		
		// Release the proximity sensor lock if it is still held.
	    if(mPhoneTab.getProximitySensorLock())
	    {
	    	mPhoneTab.getMainAct().deactivateProximitySensor();
	    	mPhoneTab.setProximitySensorLock(false);
	    }
	}

	/**
	 * With empty text, this only loads the last called number into the box and returns without
	 * calling, so a second dial press places the call. Otherwise it validates the trimmed text and
	 * calls through the chosen account nickname, which is "" from the dial button.
	 */
	private void processDial(CharSequence dialled, String nickname) {
		if (dialled.length() == 0) {
			String redial = mPhoneTab.getPhoneUiController().getLastCalled();
			if (redial.length() > 0) {
				// Example: the last called number "sip:1001@host" becomes "1001@host" here, and
				// becomes "1001" below if the matched account's domain is "host".
				if (redial.startsWith("sip:"))
					redial = redial.substring(4, redial.length());

			    IUIBaseType.NetLogin nluic = mPhoneTab.getUiController().getNetLoginUICBase();
			    if (nluic == null) {
			    	Log.e(LOG_TAG, "Bad UIController");
				} else {
					INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();
					if (networkLoginController == null) {
				    	Log.e(LOG_TAG, "Bad NetLogin UIController");
					} else {
				    	ArrayList<IAccountReadOnly> accountList = networkLoginController.getAccounts();
				    	
						// Find the account with the given nickname to get its domain
				    	String domain = new String();
				    	IAccountReadOnly acct = null;
						// If several accounts share the nickname, the last one in the list wins;
						// with nickname "" only an account whose nickname is empty can match.
						for (Iterator<IAccountReadOnly> accountIterator = accountList.iterator(); accountIterator.hasNext();) {
							IAccountReadOnly accountI = accountIterator.next();
							if (nickname.equals(accountI.getNickname()))
								acct = accountI;
						}
						if (acct != null)
							domain = acct.getDomain();
						// The domain is matched by substring anywhere in the string, and the text
						// is cut only when '@' is past index 0.
						if (domain.length() > 0 && redial.contains(domain)) {
							// Get rid of the domain part of the SIP redial string
							int at = redial.indexOf('@');
							if (at > 0)
								redial = redial.substring(0, at);
						}

						mEdit.setText(redial);
					}
				}
			}
			return;
        }

        String editStr = dialled.toString();
        // The text is trimmed and every space is removed, so " 555 12 " becomes "55512", the
        // string that is both validated and dialed.
        String str = editStr.trim().replace(" ", "");
    	// The text is rejected only when neither validator accepts it; either a user name or a
    	// phone number is enough to dial.
    	if(!Validator.isValidUserName(str) && !Validator.isValidPhoneNumber(str))
    	{
        	//Show a message to the user that data is incorrect and stop further processing.
        	StatusMessage statMsg = new StatusMessage();									
        	statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
        	statMsg.Title = LocalString.getStr(R.string.tWarning);
        	statMsg.Message = LocalString.getStr(R.string.tDialNumberIncorrect1);
        	mPhoneTab.getStBarUICtrlEvents().sendNewMsg(statMsg);
    	}
    	else
    	{
		    // The box is cleared whether or not call succeeds; on failure, the controller's last
		    // error is posted to the status bar instead.
		    if (!mPhoneTab.getPhoneUiController().call(str, nickname)) {
		    	BriaError error = mPhoneTab.getPhoneUiController().getLastError();
		    	StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		    	mPhoneTab.getStBarUICtrlEvents().sendNewMsg(statMsg);
		    }
		    mEdit.setText("");
    	}
	}

	@Override
	public void onClick(View v) {
		int cursorPos = mEdit.getSelectionEnd();
	    Editable textEditBox = mEdit.getText();
	    int editBoxCurrentSize = mEdit.getText().length();
	    
		if (v.getId() == R.id.phone_dial) {
			CharSequence cs = mEdit.getText();
			Log.d(LOG_TAG, "Got phone_dial " + cs);
			processDial(cs, "");
		} else if (v.getId() == R.id.phone_backspace) {
			CharSequence cs = mEdit.getText();
			// Deletes the character before the cursor and moves the cursor back one; for example,
			// "123" with the cursor at 2 becomes "13" with the cursor at 1. At position 0, nothing
			// changes.
			if(cursorPos > 0)
			{
				StringBuilder tempSubStr = new StringBuilder(cs);
		    	tempSubStr.deleteCharAt(cursorPos - 1);
		    	cs = tempSubStr.toString();
		    	mEdit.setText(tempSubStr);
		    	mEdit.setSelection(cursorPos - 1); 
			}
		} else if (v.getId() == R.id.phone_vm) {
			// The voicemail call uses the nickname shown in the label; a non-null return is error
			// text for the status bar.
			String rStr = mPhoneTab.getPhoneUiController().callVoiceMail(mTvPrimaryAccountNickname.getText().toString());
			if (rStr != null) {
				mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(rStr, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} 
		else if (v.getId() == R.id.button1) {
			// Every digit, "*" and "#" branch follows the same steps: insert at the cursor, put
			// the text back, advance the cursor, then play the same beep tone for every key.
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "1");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1); 
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} 
		else if (v.getId() == R.id.button2) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "2");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}			
		}
		else if (v.getId() == R.id.button3) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "3");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}			
		} 
		else if (v.getId() == R.id.button4) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "4");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}
		}
		else if (v.getId() == R.id.button5) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "5");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}						
		}
		else if (v.getId() == R.id.button6) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "6");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}						
		}
		else if (v.getId() == R.id.button7) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "7");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}									
		}
		else if (v.getId() == R.id.button8) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "8");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}									
		}
		else if (v.getId() == R.id.button9) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "9");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}												
		}
		else if (v.getId() == R.id.buttonHash) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "#");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}															
		}
		else if (v.getId() == R.id.button0) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "0");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}																		
		}
		else if (v.getId() == R.id.buttonAsterisk) {
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "*");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}																		
		}

		else {
			Log.e(LOG_TAG, "Unexpected Button");
		}
		// The input type is reset after every click, whichever branch ran.
		mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

	}
	
	@Override
	public void onAccountChosen(String account) {		
		Log.d(LOG_TAG, "onAccountChosen " + account);
		CharSequence cs = mEdit.getText();
		// Dials the current box text through the account picked in the chooser; empty text
		// therefore triggers the redial fill, not a call.
		processDial(cs, account);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean consumed = false;
		if (v.getId() == R.id.phone_dial) {
			CharSequence cs = mEdit.getText();

			Log.d(LOG_TAG, "Got long phone_dial " + cs);
			// Returning true on an empty box consumes the long press, so the following click does
			// not run the redial fill.
			if (cs.length() <= 0) {
				// Nothing in mEdit
				consumed = true;
				return consumed;
			}

			IUIBaseType.NetLogin nluic = mPhoneTab.getUiController().getNetLoginUICBase();
			if (nluic == null) {
				Log.e(LOG_TAG, "Bad UIController");
			} else {
				INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();
				if (networkLoginController == null) {
					Log.e(LOG_TAG, "Bad NetLogin UIController");
				} else {
					// The chooser lists SIP accounts and reports the selection back through
					// onAccountChosen.
					mAccountDialog = new AccountChooserDialog(mPhoneTab.getMainAct(), mPhoneTab.getUiController().getAccountsUICBase().getUICtrlEvents(), EAccountType.Sip, this);
					mAccountDialog.show();
					consumed = true;
				}
			}
		} else if (v.getId() == R.id.button0) {
			// Inserts a "+" immediately
			int cursorPos = mEdit.getSelectionEnd();
		    Editable textEditBox = mEdit.getText();
		    int editBoxCurrentSize = mEdit.getText().length();
		    
			if (editBoxCurrentSize < editBoxMaxSize)
			{
				textEditBox.insert(cursorPos, "+");
				mEdit.setText(textEditBox);  
				mEdit.setSelection(cursorPos + 1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);				
			}
			// The long press is consumed even when the box is full, so the short-click "0" is not
			// inserted as well.
			consumed = true;
		}
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
 		// Only the first key event is handled, so auto-repeat does not start repeated calls.
 		// Unlike processDial, the raw text is passed without trimming or validation, and the box
 		// is not cleared.
 		if (KeyEvent.KEYCODE_CALL == keyCode && 0 == event.getRepeatCount())
 		{
			CharSequence strToCall = mEdit.getText();

			if(!TextUtils.isEmpty(strToCall))
			{
				mPhoneTab.getPhoneUiController().call(strToCall.toString(), "");
			}
			consumed = true;
 		}
		return consumed;
	}	
	
	@Override
	public void onDestroyUI() {
		// FLOW NOTE: Preserves the edit box text for the next time the view is shown.
		if (mEdit != null) {
			// Saves the box text so that the next showScreen, possibly on a new instance, restores
			// it.
			smEditBoxText = mEdit.getText().toString();
		}
	}
	

	@Override
	public void onDestroyPhoneUiCtrl() {
		// FLOW NOTE: Resets the mEdit field when the phone UI controller is destroyed.
		if(mEdit != null) {
			// Clears both the visible box and the saved copy, so the next showScreen starts empty.
			mEdit.setText("");		
			smEditBoxText = "";			
		}
	}

	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eIdlePhoneScreen;
	}

	/**
	 * No action: this screen reacts only to primary account changes.
	 */
	@Override
	public void onAccountStatusChanged(IAccountReadOnly account,
			EAccountStatus newAccountStatus, int errorCode,
			String errorMessage) {
	}

	@Override
	public void onNetworkLoginStateChanged(INetLoginUIEvents.ENetworkLoginUIState newState,
			String msg) {
	}

	@Override
	public void onPrimaryAccountChanged(IAccountReadOnly primaryAccount) {
		// A null primary account blanks the label; otherwise the label shows the new account's
		// nickname.
		if (null == primaryAccount) {
			mTvPrimaryAccountNickname.setText("");
		}
		else {
			Log.d(LOG_TAG, "onPrimaryAccountChanged() " + primaryAccount.getNickname() + " status " + primaryAccount.getAccountStatus());
			mTvPrimaryAccountNickname.setText(primaryAccount.getNickname()); 
		}
	}

}
