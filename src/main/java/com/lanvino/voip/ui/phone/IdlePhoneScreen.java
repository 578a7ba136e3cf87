/*
 * Drives the phone tab's idle dialpad screen. It inflates the keypad layout, edits the number in
 * its edit box from button clicks, long presses and D-pad keys, and starts calls through the phone
 * UI controller. Digit presses go through onClick and the dial button through processDial, which
 * fills in a redial, validates, calls and reports errors to the status bar. A long press on dial
 * with more than one active SIP account opens an AccountChooserDialog, whose choice comes back
 * through onAccountChosen. The screen observes the accounts and phone controllers from
 * construction until onDestroyUI, and keeps the typed text across rebuilds in the static
 * smEditBoxText.
 */
package com.lanvino.voip.ui.phone;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.contact.BuddyBaseScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.HashMap;
import java.util.List;

/**
 * The Dialpad + Controls
 */
class IdlePhoneScreen extends PhoneScreen implements View.OnClickListener, View.OnLongClickListener,
        IAccountChooserDialogCallback, IAccountsUiCtrlObserver, IPhoneUIObserver {

	private ViewGroup mInflatedLayout;
	private EditText mEditText;
	private TextView mTvPrimaryAccountNickname;
	/**
	 * Shared by every instance, so the typed number outlives a rebuilt screen. onDestroyUI writes
	 * it, showScreen reads it back, and a dial press or onDestroyPhoneUiCtrl empties it.
	 */
	private static String smEditBoxText = "";
	/**
	 * Upper bound for keypad input. Digit and '+' presses insert only while the length is below
	 * this, so at 62 characters one press gives 63 and later presses do nothing.
	 */
	private int editBoxMaxSize = 63;
	AccountChooserDialog mAccountDialog;
	CharSequence[] mAccounts;
	private static final String LOG_TAG = "PhoneTab";
	
	/**
	 * Maps each clickable button id to its view, so onKeyDown can test and move focus between
	 * keypad buttons without looking them up again.
	 */
	private HashMap<Integer, View> mButtons = new HashMap<Integer, View>();
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private ImageButton mDialButton;
	/**
	 * Gates the extra options-menu item 332, which onPrepareOptionsMenuEx adds and
	 * onOptionsItemSelectedEx handles.
	 */
	private boolean mDevTesting = false;

	public IdlePhoneScreen(PhoneTab phoneTab) {
		super(phoneTab);

		// Registering in the constructor means account and phone events arrive from the start;
		// onDestroyUI detaches from both observables.
		mPhoneTab.getUiController().getAccountsUICBase().getObservable().attachObserver(this);

		IUIBaseType.Phone phoneUIBase = mPhoneTab.getUiController().getPhoneUICBase();
		phoneUIBase.getObservable()	.attachObserver(this);

		mInflatedLayout = (ViewGroup)View.inflate(mPhoneTab.getMainAct(), R.layout.phone_idle_2, null);
		mEditText = (EditText) mInflatedLayout.findViewById(R.id.phone_edit);
		mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mTvPrimaryAccountNickname = (TextView) mInflatedLayout.findViewById(R.id.tvPrimaryAccountNickname_PhoneIdle);
		
		mSettingsUiCtrl = mPhoneTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// Each id here gets this screen as click listener and an entry in mButtons, so every
		// keypad press ends up in onClick.
		int[] clickableButtonIds =  {	R.id.phone_dial, R.id.phone_vm, R.id.button1, R.id.button2, R.id.button3,
										R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, 
										R.id.button9,R.id.buttonAsterisk,R.id.button0,R.id.buttonHash,
										R.id.phone_backspace};

		for (int i : clickableButtonIds) {
			View viewI = mInflatedLayout.findViewById(i);
			viewI.setOnClickListener(this);
			mButtons.put(i, viewI);
		}
		
		// INVISIBLE rather than GONE keeps the button's slot, so the rest of the keypad layout
		// does not shift.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideVoiceMailButton)) {
		    mInflatedLayout.findViewById(R.id.phone_vm).setVisibility(View.INVISIBLE);
		}
		
		// Only these three react to long press: dial may open the account chooser, 0 inserts '+',
		// and backspace clears the box.
		int[] longClickableButtonIds = {R.id.phone_dial, R.id.button0, R.id.phone_backspace };
		for (int i: longClickableButtonIds) {
			View viewI = mInflatedLayout.findViewById(i);
			viewI.setLongClickable(true);
			viewI.setOnLongClickListener(this);
		}
		
		// Must be assigned before _updateDialButton, which sets this button's artwork.
		mDialButton = (ImageButton) mInflatedLayout.findViewById(R.id.phone_dial);
		_updateDialButton();
		
		_applyColors();
	}

	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eIdlePhoneScreen;
	}


	@Override
	public void showScreen() {
		Log.i(LOG_TAG, "IdlePhoneScreen.showScreen() called.");
		
		mPhoneTab.setupAudioAfterCall();
		
		// A non-empty String param wins over the saved text and is cleared, so it is used only
		// once. Any other param restores smEditBoxText. An empty String param changes nothing and
		// stays set.
		Object param = EPhoneScreen.eIdlePhoneScreen.getParam();
		if ( param != null && param instanceof String ) {
			String contactToCall = (String) param;

			if ( ! TextUtils.isEmpty( contactToCall )) {
				mEditText.setText((String) param);
				EPhoneScreen.eIdlePhoneScreen.setParam(null);
			}
		} else {
			mEditText.setText(smEditBoxText);
		}
		// The label falls back to empty text when there is no primary account.
		String primaryAccountName = "";
		IAccountsUiCtrlActions accountsUiCtrl = 
				mPhoneTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
		Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
		if (primaryAccount != null) {
			primaryAccountName = primaryAccount.getAccountName();
		}
		
		mTvPrimaryAccountNickname.setText(primaryAccountName);

		// The layout is attached to the tab's frame each time the screen is shown.
		mPhoneTab.getFrameLayout().addView(mInflatedLayout);
		
		// Leaving a call may leave the proximity sensor locked on; the idle screen switches it off
		// and clears the lock so this runs once.
		if (mPhoneTab.getProximitySensorLock()) {
			mPhoneTab.deactivateProximitySensor();
			mPhoneTab.setProximitySensorLock(false);
		}
		
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		// On API 11 and later the edit box takes focus; older versions clear focus instead.
		if (Build.VERSION.SDK_INT >= 11)
			mEditText.requestFocus();
		else
			mEditText.clearFocus();

		// Account state may have changed while the screen was hidden, so the dial button artwork
		// is refreshed.
		_updateDialButton();
	}

	@Override
	public void notMorePresentedToUser() {
		// The keyboard is left open while BuddyBaseScreen.mSearchMode is set; otherwise it is
		// hidden against the edit box's window.
		if (!BuddyBaseScreen.mSearchMode) {
			// Hiding keyboard
			final InputMethodManager imm = (InputMethodManager) mPhoneTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}	
	
	@Override
	Dialog onCreateDialogMine(int dlgId)
	{
		// This screen creates no dialogs of its own; the account chooser is built and shown
		// directly in onLongClick.
		return null;
	}


	/**
	 * Records which image the voice mail button shows, so the image is swapped only on a change,
	 * and onClick uses it to pick the button's action.
	 */
	private boolean mGenbandQSMenu = false;
	@Override
	protected void justPresentedToUser() {
		// The quick menu image is used only when genbandEnabled() holds, the brand name differs
		// from the one checked, and outgoing VoIP calls are possible; otherwise the voice mail
		// image returns.
		if (mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents().genbandEnabled() && 
				!Utils.getBrandName().equals("GENBAND-V") && 
				mPhoneTab.getPhoneUiController().isVoIPOutgoingCallAvailable()) {
			if (!mGenbandQSMenu) {
				ImageView imageView = (ImageView)mInflatedLayout.findViewById(R.id.phone_vm);
				imageView.setImageResource(R.drawable.btn_dialer_quick_menu);
				mGenbandQSMenu = true;
			}
		} else {
			if (mGenbandQSMenu) {
				ImageView imageView = (ImageView)mInflatedLayout.findViewById(R.id.phone_vm);
				imageView.setImageResource(R.drawable.btn_dialer_voice_mail);
				mGenbandQSMenu = false;
			}
			
		}
	}
	
	/**
	 * True when the number matches an entry of the EmergencyNumbers setting, ignoring case.
	 */
	private boolean isEmergencyNumber(String numberToDial) {
		List<String> emergencyNumberList = mSettingsUiCtrl.getList(ESetting.EmergencyNumbers, String.class);
		
		for (String number : emergencyNumberList) {
			if (	numberToDial.equalsIgnoreCase(number)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * An empty input only fills the box with the last called address, so a second dial press
	 * places the call. A non-empty input is cleaned, validated and called with the given nickname,
	 * which is empty for a plain dial press and the chosen account from onAccountChosen.
	 */
	private void processDial(CharSequence dialled, String nickname) {
		// With an empty last-called string, the press does nothing.
		if (dialled.length() == 0) {
			String redial = mPhoneTab.getPhoneUiController().getLastCalled();
			String prefix = "sip:";
			if (redial.length() > 0) {
				if (redial.startsWith(prefix)) {
					// Example: "sip:alice@host;transport=tcp" loses the prefix here and becomes
					// "alice@host" after the cut at the first ';' below.
					redial = redial.substring(prefix.length(), redial.length());
				}
				int liRemoveFrom = redial.indexOf(";");
				// The cut needs the ';' to be at index 1 or later; a leading ';' leaves the string
				// whole.
				if (liRemoveFrom > 0) {
					String lsPhoneNumber = (String) redial.subSequence(0, liRemoveFrom);
					redial = lsPhoneNumber;
				}
				
				// The box is filled only when both the accounts UI base and its actions are
				// present; otherwise the press only logs an error.
				IUIBaseType.Accounts acuic = mPhoneTab.getUiController().getAccountsUICBase();
				if (acuic == null) {
					Log.e(LOG_TAG, "Bad UIController");
				} else {
					IAccountsUiCtrlActions accountsController = acuic.getUICtrlEvents();
					if (accountsController == null) {
						Log.e(LOG_TAG, "Bad Accounts UIController");
					} else {
						mEditText.setText(redial);
					}
				}
			}
		} 
		else {
			String editStr = dialled.toString();
			// Trims and drops every space, so " 555 1234 " becomes "5551234" before validation.
			String str = editStr.trim().replace(" ", "");

			// Accepted if it passes either the user-name or the phone-number check.
			if (Validator.isValidUserName(str)	|| Validator.isValidPhoneNumber(str)) 
			{
				// When call returns false, the controller's last error becomes a phone-category
				// status bar message.
				if (!mPhoneTab.getPhoneUiController().call(str, nickname)) {
					BriaError error = mPhoneTab.getPhoneUiController().getLastError();
					StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					mPhoneTab.getStBarUICtrlEvents().sendNewMsg(statMsg);
				}
				// The box is emptied after any call attempt, whether it worked or not.
				mEditText.setText("");
			} else {
				// Invalid input leaves the text in place and posts an urgent warning to the status
				// bar.
				StatusMessage statMsg = new StatusMessage();
				statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				statMsg.Title = LocalString.getStr(R.string.tWarning);
				statMsg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				mPhoneTab.getStBarUICtrlEvents().sendNewMsg(statMsg);
			}
		}
	}
	
	@Override
	public void onClick(View v) {

		// Cursor and length are read once before branching; the digit branches insert at this
		// cursor and test this length.
		int cursorPos = mEditText.getSelectionEnd();
		Editable textEditBox = mEditText.getText();
		int editBoxCurrentSize = mEditText.getText().length();
		

		if (v.getId() == R.id.phone_dial) {
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "Got phone_dial " + cs);
			processDial(cs, "");
			// Clearing the saved text keeps a dialled number from returning when the screen is
			// rebuilt.
			smEditBoxText = "";
		} else if (v.getId() == R.id.phone_backspace) {
			CharSequence cs = mEditText.getText();
			
			// Deletes the character just left of the cursor and moves the cursor back by one; at
			// position 0 nothing happens.
			if (cursorPos > 0) {
				StringBuilder tempSubStr = new StringBuilder(cs);
				tempSubStr.deleteCharAt(cursorPos - 1);
				String str = tempSubStr.toString();
				
				mEditText.setText(tempSubStr);
				mEditText.setSelection(cursorPos-1);
			}
		} else if (v.getId() == R.id.phone_vm) {

			// The voice mail button has three modes. When Utils.isPhytter() holds it fills in the
			// voice mail number for the shown account name. When the quick menu image is shown it
			// opens quick start. Otherwise it calls voice mail for the primary account.
			if (Utils.isPhytter()) { // Phytter
				String  strVmNumber = mPhoneTab.getPhoneUiController().getVoiceMailNumber(mTvPrimaryAccountNickname.getText().toString());
				if ( strVmNumber != null && !strVmNumber.equals("")) {
					mEditText.setText(strVmNumber);
					mEditText.setSelection(strVmNumber.length());
				}
			} else if (mGenbandQSMenu){ // Genband
				// Quick start needs outgoing VoIP; without it a network-category error is posted
				// instead.
				if (mPhoneTab.getPhoneUiController().isVoIPOutgoingCallAvailable()) {
					mPhoneTab.getPhoneUiController().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
				}else {
					String title = LocalString.getStr(R.string.tQuickStartDisabled);
					String msg = LocalString.getStr(R.string.tNoWlanInternetAccess);		
					mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(title, msg, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
					
				}
				
			} else {

				IAccountsUiCtrlActions accountsUiCtrl = mPhoneTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
				Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
				
				String rStr = null;
				if (primaryAccount != null) {
					rStr = mPhoneTab.getPhoneUiController().callVoiceMail(primaryAccount.getNickname());
				} else {
					// With no primary account, voice mail is requested with an empty nickname.
					rStr = mPhoneTab.getPhoneUiController().callVoiceMail("");
				}
				
				// A non-null string from callVoiceMail is an error text, shown in the status bar.
				if (rStr != null){  
					mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(rStr, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
			}

		} else if (v.getId() == R.id.button1) {
			// Each digit branch inserts its character at the cursor, writes the Editable back,
			// puts the cursor just after the new character and plays a beep tone.
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "1");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button2) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "2");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button3) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "3");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button4) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "4");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button5) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "5");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button6) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "6");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button7) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "7");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button8) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "8");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button9) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "9");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.buttonHash) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "#");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.button0) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "0");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else if (v.getId() == R.id.buttonAsterisk) {
			if (editBoxCurrentSize < editBoxMaxSize){
				textEditBox.insert(cursorPos, "*");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		} else {
			Log.e(LOG_TAG, "Unexpected Button " + v.getId());
		}

		// Input type is re-applied after every click, whatever the button.
		mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	public void onDestroyUI() {
		
		mPhoneTab.getUiController().getAccountsUICBase().getObservable().detachObserver(this);
		IUIBaseType.Phone phoneUIBase = mPhoneTab.getUiController().getPhoneUICBase();
		phoneUIBase.getObservable().detachObserver(this);
		
		// Saves the current text before teardown so the next showScreen can restore it.
		if (mEditText != null) {
			smEditBoxText = mEditText.getText().toString();
		}
	}
	
	@Override
	public void onDestroyPhoneUiCtrl() {
		
		if (mEditText != null) {
			// Clears both the visible and the saved text, so nothing comes back on the next
			// showing.
			mEditText.setText("");
			smEditBoxText = "";
		}
	}

	@Override
	public void onAccountChosen(String account) {
		Log.d(LOG_TAG, "onAccountChosen " + account);
		// Marks the account as picked by the user, then dials the box contents with the chosen
		// nickname through the same path as a dial press.
		mPhoneTab.setIsUserSelectedAct(true);
		CharSequence cs = mEditText.getText();
		processDial(cs, account); 
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed, so on release the normal click handler
		// still runs for that button.
		boolean ret = true;

		if (v.getId() == R.id.phone_dial) {
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "Got long phone_dial " + cs);
			// With an empty box the long press is consumed and nothing happens.
			if (cs.length() > 0) {
				IUIBaseType.Accounts acuic = mPhoneTab.getUiController().getAccountsUICBase();
				if (acuic == null) {
					Log.e(LOG_TAG, "Bad UIController");
					ret = false;
				} else {
					IAccountsUiCtrlActions accountsController = acuic.getUICtrlEvents();
					if (accountsController == null) {
						Log.e(LOG_TAG, "Bad NetLogin UIController");
						ret = false;
					} else {
						// The chooser opens only with two or more active SIP accounts; with fewer,
						// false is returned so the release acts as a normal dial press.
						if (accountsController.getNumberActiveAccounts(EAccountType.Sip) > 1) {
							mAccountDialog = new AccountChooserDialog(mPhoneTab.getMainAct(), accountsController, EAccountType.Sip, this);
							mAccountDialog.show();
						} else {
							Log.e(LOG_TAG, "There are less than two active accounts, no need to show chooser");
							ret = false;
						}
					}
				}
			}
		} else if (v.getId() == R.id.button0) {
			int cursorPos = mEditText.getSelectionEnd();
			Editable textEditBox = mEditText.getText();
			int editBoxCurrentSize = mEditText.getText().length();
			if (editBoxCurrentSize < editBoxMaxSize){
				// A long press on 0 inserts '+', with the same length limit, cursor handling and
				// beep as a digit press.
				textEditBox.insert(cursorPos, "+");
				mEditText.setText(textEditBox);
				mEditText.setSelection(cursorPos+1);
				mPhoneTab.getUiController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
			}
		}
		else if (v.getId() == R.id.phone_backspace){
			// A long press on backspace clears the whole box.
			mEditText.setText("");
		}
		else {
			Log.e(LOG_TAG, "Unexpected id: v.getId() = " + v.getId());
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;

		// The call key acts only on its first press, not on auto-repeat, and passes the box text
		// to call as is, without the cleanup or checks in processDial. With an empty box the key
		// is still consumed.
		if (KeyEvent.KEYCODE_CALL == keyCode && 0 == event.getRepeatCount()) {
			CharSequence strToCall = mEditText.getText();
			if (!TextUtils.isEmpty(strToCall)) {
				mPhoneTab.getPhoneUiController().call(strToCall.toString(), "");
			}
			bHandled = true;
		} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
			// Right from the right column wraps to the left column of the same row (3 to 1, 6 to
			// 4, 9 to 7, # to *, backspace to voice mail); Left below mirrors this.
			if (mButtons.get(R.id.button3).hasFocus()) {
				mButtons.get(R.id.button1).requestFocus();
			} else if (mButtons.get(R.id.button6).hasFocus()) {
				mButtons.get(R.id.button4).requestFocus();
			} else if (mButtons.get(R.id.button9).hasFocus()) {
				mButtons.get(R.id.button7).requestFocus();
			} else if (mButtons.get(R.id.buttonHash).hasFocus()) {
				mButtons.get(R.id.buttonAsterisk).requestFocus();
			} else if (mButtons.get(R.id.phone_backspace).hasFocus()) {
				mButtons.get(R.id.phone_vm).requestFocus();
			} else {
				// Any other focused view leaves the key unhandled so default focus movement
				// applies.
				return bHandled;
			}
			bHandled = true;
		} else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
			if (mButtons.get(R.id.button1).hasFocus()) {
				mButtons.get(R.id.button3).requestFocus();
			} else if (mButtons.get(R.id.button4).hasFocus()) {
				mButtons.get(R.id.button6).requestFocus();
			} else if (mButtons.get(R.id.button7).hasFocus()) {
				mButtons.get(R.id.button9).requestFocus();
			} else if (mButtons.get(R.id.buttonAsterisk).hasFocus()) {
				mButtons.get(R.id.buttonHash).requestFocus();
			} else if (mButtons.get(R.id.phone_vm).hasFocus()) {
				mButtons.get(R.id.phone_backspace).requestFocus();
			} else {
				return bHandled;
			}
			bHandled = true;
		} else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
			// Down from backspace moves focus to the current tab's indicator view.
			if (mButtons.get(R.id.phone_backspace).hasFocus()) {
				mPhoneTab.getMainAct().getTabHost().getCurrentTabView().requestFocus();
				bHandled = true;				
			}
		}

		return bHandled;
	}

	@Override
	public void onAccountStatusChanged(final Account account) {
		// A status change can change the count of active SIP accounts, which decides the dial
		// button artwork.
		_updateDialButton();
	}
	
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
		// A null primary account blanks the label; otherwise the label shows the account name.
		if (primaryAccount == null) {
			mTvPrimaryAccountNickname.setText("");
		} else {
			Log.d(LOG_TAG, "onPrimaryAccountChanged() " + primaryAccount.getNickname() + " status " + primaryAccount.getAccountStatus());
			mTvPrimaryAccountNickname.setText(primaryAccount.getAccountName());
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Dial button state
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean _isThereAnyRegisteredAccount() {
		IAccountsUiCtrlActions accountsController = mPhoneTab.getUiController().getAccountsUICBase().getUICtrlEvents();
		// Counts active SIP accounts only; true when there is at least one.
		return accountsController.getNumberActiveAccounts(EAccountType.Sip) > 0;
	}
	
	private void _updateDialButton() {
		if (_isThereAnyRegisteredAccount()) {
			// Normal artwork when at least one SIP account is active, dimmed artwork otherwise.
			// The button stays clickable either way.
			mDialButton.setImageResource(R.drawable.btn_dialpad_call_normal);
			mDialButton.setBackgroundResource(R.drawable.btn_bkg_dialpad_call_normal_2);
		} else {
			mDialButton.setImageResource(R.drawable.btn_dialpad_call_dimmed);
			mDialButton.setBackgroundResource(R.drawable.btn_bkg_dialpad_call_dimmed_2);
		}
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Colors theme
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	private void _applyColors() {

		mTvPrimaryAccountNickname.setTextColor(ColorHelper.getColoredTextColor());

		// Pairs each digit button id with its digit image, so the images come from ColorHelper's
		// theme.
		int[][] pairIds =	{ 	{ R.id.button0,	R.drawable.btn_dialpad_0 },
								{ R.id.button1,	R.drawable.btn_dialpad_1 }, 
								{ R.id.button2,	R.drawable.btn_dialpad_2 },
								{ R.id.button3,	R.drawable.btn_dialpad_3 },
								{ R.id.button4,	R.drawable.btn_dialpad_4 },
								{ R.id.button5,	R.drawable.btn_dialpad_5 },
								{ R.id.button6,	R.drawable.btn_dialpad_6 },
								{ R.id.button7,	R.drawable.btn_dialpad_7 },
								{ R.id.button8,	R.drawable.btn_dialpad_8 },
								{ R.id.button9,	R.drawable.btn_dialpad_9 } };
		
		// Dialpad edit box
		mEditText.setTextColor(ColorHelper.getDialpadEditBoxTextColor());
		
		// Dialpad Digits
		for (int i = 0; i < pairIds.length; i++) {
			ImageButton buttonI = (ImageButton) mInflatedLayout.findViewById(pairIds[i][0]);
			buttonI.setImageDrawable(ColorHelper.getDrawable(pairIds[i][1]));
		}
		
		// Dialpad Buttons
		int[] buttonIds = { R.id.phone_vm, R.id.button1, R.id.button2,
				R.id.button3, R.id.button4, R.id.button5, R.id.button6,
				R.id.button7, R.id.button8, R.id.button9, R.id.buttonAsterisk,
				R.id.button0, R.id.buttonHash, R.id.phone_backspace };
		
		for (int btnIdI : buttonIds) {
			// ColorHelper.getDrawable is called once for each button rather than once for all of
			// them.
			Drawable dr = ColorHelper.getDrawable(R.drawable.btn_bkg);
			mInflatedLayout.findViewById(btnIdI).setBackgroundDrawable(dr);	
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Stubs, IPhoneUIObserver and IAccountsUiCtrlObserver
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {}

	public void OnCallVideoStateChanged(CallData callData) {}

	/**
	 * Empty callbacks: of all the observer methods here, only onAccountStatusChanged,
	 * onPrimaryAccountChanged and onSetPhoneNumber act on this screen.
	 */
	@Override
	public void onPhoneUIShutdown() {}

	@Override
	public void onNewCommLog(ICommLog log) {}

	@Override
	public void onGoodQualityProven() {}

	@Override
	public void onPktLossInfo(int lossRatio) {}
	
	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {}

	@Override
	public void onSetPhoneNumber(String phoneNumber) {
		// Switches to the phone tab first, so the number set in the box is on the visible screen.
		mPhoneTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
		mEditText.setText(phoneNumber);		
	}
	
	////////////////////////////////////////////////////////////
	// IPhoneUIObserver
	///////////////////////////////////////////////////////////
	/**
	 * Notification about network conditions on current call.
	 * @param poor - true when bad network conditions were detected.
	 */
	@Override
	public void onPoorNetworkQuality(boolean poor) {
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail aVM){}

	@Override
	public boolean onPrepareOptionsMenuEx(Menu menu)
	{
		if (mDevTesting)
		{
			// Item 332 is matched by id in onOptionsItemSelectedEx.
			menu.add(0, 332, 0, "DevTest");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelectedEx(MenuItem item)
	{
		// The parent screen handles items first; only items it leaves unhandled reach the switch.
		if(super.onOptionsItemSelectedEx(item))
		{
			return true;
		}

		boolean ret = true;
		
		switch(item.getItemId())
		{
		case 332:
			// These local flags pick the action; with these values the branch toggles community
			// find.
			boolean appRater = false;
			boolean appComFind = true;
			if (appRater)
			{
				ApplicationRater.showRateDialog(mPhoneTab.getMainAct(), false);
			}
			else if (appComFind)
			{
				if (mPhoneTab.getUiController().getGenbandContactUICBase() != null)
				{					
					IGenbandContactUICtrlEvents genbandCotctsUic = mPhoneTab.getUiController().getGenbandContactUICBase().getUICtrlEvents();
					
					
					IGenbandContactUICtrlObserver.ECommunityFindStatus status = genbandCotctsUic.getCommunityFindStatus();
					
					// If a community find is not collecting it is started, otherwise stopped; a
					// toast confirms only when the start or stop call returns true.
					if (status != IGenbandContactUICtrlObserver.ECommunityFindStatus.eCollecting)
					{
						if (genbandCotctsUic.startCommunityFind())
							Toast.makeText(mPhoneTab.getMainAct(), "Started Community Find test feature!", Toast.LENGTH_SHORT).show();
					}
					else if (genbandCotctsUic.stopCommunityFind())
						Toast.makeText(mPhoneTab.getMainAct(), "Community Find stopped!", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				ret = false;
			}
			break;
		default:
			// Returning false leaves unknown items to other handlers.
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean pluggedIn) {
	}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
	}

	@Override
	public void onBlueToothStateChanged(boolean on) {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}
}
