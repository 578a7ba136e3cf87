/*
 * Composes and sends SMS messages through the instant-messaging controller, either to one number
 * picked from a known contact or to every chip typed into a recipient field. onCreate reads the
 * last IM session and tries to match it to a contact. It then shows either a contact header with a
 * send-from picker, backed by the parallel lists mContactPhones and mContactLabels, or the free
 * recipient field. Text watchers keep the send controls and the 160-character counter up to date.
 * checkMessageAndSend turns each recipient into a number@domain address, starts an SMS session for
 * it, sends the message and opens the conversation screen. The screen observes phone events so
 * that an incoming call closes its pop-ups.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.im.sms.ImSmsScreenWrapper;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;

import java.util.ArrayList;
import java.util.List;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;

/**
 * The SMS composer screen; it is its own key, click, contact-picker, phone-observer and
 * canned-message callback, so one instance handles all of its widgets and dialogs.
 */
public class ImChipsSmsScreen extends IMBaseScreen 
implements OnKeyListener, OnClickListener, IContactsAddToExistingCallback, 
					IPhoneUIObserver, ICannedIMChooseCallback
{
	private static final String LOG_TAG = "ImChipsSmsScreen";
	private ContactsAddToExisting lDialog;

	/**
	 * Wraps the inflated layout and hands out every view this screen reads or changes.
	 */
	private ImSmsScreenWrapper mScreen;
	
	/**
	 * Each entry is "number#type", for example "5551234#2"; getSelectedPhoneNumber and
	 * getSelectedPhoneNumberType split it on the first '#'.
	 */
	private List<String> mContactPhones					= new ArrayList<String>();
	/**
	 * Holds the "label: number" strings shown on the send-from button and in its picker; onCreate
	 * appends to it right after each mContactPhones entry, so the same index names the same number
	 * in both lists.
	 */
	private List<String> mContactLabels					= new ArrayList<String>();
	/**
	 * Index into both contact lists for the number a send will use; onCreate resets it to 0 and
	 * the send-from picker changes it.
	 */
	private int mSelectedItemPosition;
	
	/**
	 * Set by the To watcher when the chip count exceeds the MaxSmsRecipients setting; while it is
	 * set, checkMessageAndSend shows a toast and refuses to send.
	 */
	private boolean mTooManyRecipients = false;
	/**
	 * Read from the ShowUriDomain setting in onCreate; when false, the part of an address from '@'
	 * onward is dropped before it is displayed or stored.
	 */
	private boolean showUriDomain = false;
	/**
	 * Kept so that onPhoneStatusChanged can close the invalid-recipient dialog when a call comes
	 * in; its OK button sets this back to null.
	 */
	private Dialog mErrorDialog;
	
	/**
	 * Carries the delayed showSoftKeyboard runnables; onStop removes everything still queued on
	 * it.
	 */
	private Handler mHandler = new Handler();

	// canned im
	private Dialog mDialog;
	/**
	 * Container inside the canned-message dialog that the canned adapter fills with rows.
	 */
	private LinearLayout mCannedIMListView;
	private ImCannedMessageListAdapter mCannedAdapter;
	private IDialogUiCtrlActions mDialogUICtrl;
	
	/**
	 * The session being composed for; checkMessageAndSend replaces it with the session it starts
	 * for each recipient.
	 */
	private ImSession mImSession;

	public ImChipsSmsScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
		mScreen = new ImSmsScreenWrapper(getScreenLayout());
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		// The recipient field is a chips view whose adapter draws suggestions from the contacts,
		// settings and phone controllers.
		mScreen.getMessageTo().setAdapter(new ChipsRecipientAdapter(getMainActivity(), getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
				mSettingsUICtrl, getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(), mScreen.getMessageTo()));
		mScreen.getMessageTo().setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done or Next on a non-blank To field moves focus to the message body; event is
				// null when the action comes from a soft keyboard, and that case is accepted too.
				if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) &&
					(event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
					(!TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim())))
				{
					mScreen.getMessageText().requestFocus();
					return true;
				}
					
				return false;
			}	
		});
		mScreen.getMessageTo().setOnSelectChipRunnable(new OnSelectChipRunnable() {
			@Override
			public void run() {
				// Focus jumps to the body only when exactly one chip is present, and not while the
				// input method is fullscreen, where moving focus would pull the editor out from
				// under the user.
				if (mScreen.getMessageTo().getRecipientsCount() == 1) {
					InputMethodManager inputManager =
						(InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager == null || !inputManager.isFullscreenMode()) {
						mScreen.getMessageText().requestFocus();
					}
				}
			}	
		});
		mScreen.getMessageTo().setOnShowContactRunnable(new OnShowContactRunnable() {
			@Override
			public void run() {
			}	
			@Override
			public void run(long contactId, String strippedNumberFromSearch) {
			}
		});
		// Clears the body and puts the default avatar in place before any session is known.
		setupPageScreen();
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);	
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.chips_sms_layout;
	}


	@Override
	public EScreen getScreen()
	{
		return EScreen.ImSmsScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Watchers are removed first so the fields can be filled without firing them, and so that
		// running onCreate again does not attach them a second time.
		mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
		mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);

		// With SMS turned off in settings, the screen removes itself from the details container
		// and builds nothing.
		if(!mSettingsUICtrl.getBool(ESetting.Sms)){
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		}else{
			getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
			
			Log.d(LOG_TAG, "onCreate() called");
			mSelectedItemPosition = 0;
			
			// --- Get actual IM session.
			mImSession = mImUICtrl.getLastIMSession();

			if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)) {
				setMessageLimit();
			}
			
			initRecipientList();
			
			showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);
			
			// --- If there was a contactFullinfo, show it, see if
			// there are any phones...etc
			ContactFullInfo mContact = null;
			// Remote addresses may carry the "#SMS_SESSION#" marker, which this code uses to tell
			// a new SMS session from one bound to a real address.
			String rAddress = mImSession.getRemoteAddress();
	        // A positive contact id means the session is already linked to a local contact;
	        // otherwise the secondary directory lookup below is tried.
	        if (mImSession.getContactId() > 0) {
				mContact = getMainActivity().getUIController().getContactsUICBase()
				        .getUICtrlEvents().getFullContactData(mImSession.getContactId());
			} else { // Try to find match for GenBand SEP service
				if(mSettingsUICtrl.genbandEnabled()
						&& rAddress != null && !rAddress.contains("#SMS_SESSION#")) {

					IGenbandContactUICtrlEvents lGenbandCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
					GenbandContactDataObject lGenbandContact = null;
					
					// Looks the contact up by full address first; only when that finds nothing and
					// the address has an '@' is the part before '@' tried as a number. The first
					// match wins.
					List<GenbandContactDataObject> lGContacts = lGenbandCtrl.getContactByAddress(rAddress, mImSession.getAccountId());
					if((lGContacts == null || lGContacts.isEmpty())
							&& rAddress != null && rAddress.contains("@")){ // Trim Bria's Account domain
						String phoneNumber = rAddress.substring(0, rAddress.indexOf("@"));
						lGContacts = lGenbandCtrl.getContactByNumber(phoneNumber,
								mImSession.getAccountId());
					}
					if (lGContacts != null && !lGContacts.isEmpty()) {
						lGenbandContact = lGContacts.get(0);
					}

					if (lGenbandContact!=null) {
						mContact = GenbandContactDataConversion.getFriendsContactFullInfo(lGenbandContact);
					}

				}
			}
	        
	        if(mContact != null){
				// The To field is emptied and both contact lists are cleared before the contact's
				// numbers are loaded again, which keeps repeated onCreate calls from piling up
				// entries.
				mScreen.getMessageTo().setText("");
		        mContactPhones.clear();
		        mContactLabels.clear();
	
				// if not from contacts
				String initialPhoneNum = mImSession.getRemoteAddress();
				// For a marked address such as "#SMS_SESSION#12345@host", split yields ["",
				// "12345@host"] and initialPhoneNum becomes "12345". If the text after the marker
				// starts with '@', there is no number, and the mobile-label fallback below is used
				// instead.
				if (mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
					String [] tmpArr = mImSession.getRemoteAddress().split("#SMS_SESSION#");
					if(tmpArr.length > 1) {
						initialPhoneNum = tmpArr[1];
						if (initialPhoneNum.startsWith("@")) {
							initialPhoneNum = null;
						} else if (initialPhoneNum.contains("@")) {
							initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
						} 
					}
				}
	
				// A known contact switches the screen to header mode: the free recipient field is
				// hidden, and the send-from button chooses among the contact's numbers.
				mScreen.getMessageToLayout().setVisibility(View.GONE);
				mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
				mScreen.getContactLayout().setVisibility(View.VISIBLE);
				
				// Participants
				if(mImSession.getMUCRoom() == null){
					mScreen.getContactName().setText(mContact.getDisplayName());
				}
				else {
					mScreen.getContactName().setText(mImSession.getParticipantNames());
				}
			
				if (mContact.getPhoto() != null) {
					mScreen.getContactPhoto().setImageBitmap(mContact.getPhoto());
					mImSession.setContactPhoto(mContact.getPhoto());
				} else {
					// Contacts without a photo get the default avatar, which is also stored on the
					// session for later screens.
					Bitmap defaultAvatar = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
					mScreen.getContactPhoto().setImageBitmap(defaultAvatar);
					mImSession.setContactPhoto(defaultAvatar);
				}
	
				// --- Get contact phone numbers
				if(mContact.getPhones() != null && !mContact.getPhones().isEmpty()){
					for(PhoneNumber phone : mContact.getPhones()){
						if (TextUtils.isEmpty(phone.getNumber())) {
							continue;
						}
						addContactPhone(phone);
						mContactLabels.add(phone.getSubTypeString() + ": " + phone.getNumber());
					}
				}
	
				if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
					if(TextUtils.isEmpty(mContact.getSipAddress()) == false) {
						// The SIP address is stored with the type -888, which checkMessageAndSend
						// treats as an address to send as-is rather than stripping it to digits.
						addContactPhone(mContact.getSipAddress(), -888);
						mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + mContact.getSipAddress());
					}
				}
	
				// get contact softphones
				if(mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()){
					for(PhoneNumber phone : mContact.getSoftphones()){
						if (TextUtils.isEmpty(phone.getNumber())) {
							continue;
						}
						addContactPhone(phone);
						// Softphone numbers go through getNumber(showUriDomain), so their labels
						// follow the ShowUriDomain setting as well.
						mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + phone.getNumber(showUriDomain));
					}
				}
	
				if(mContactLabels.size() > 0){
					mScreen.getMessageToLayout().setVisibility(View.GONE);
					mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
					// Shows entry 0 by default; the matching below may move the selection to a
					// better entry.
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
				
					if (initialPhoneNum != null) {
						if (initialPhoneNum.contains("@")) {
							initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
						}
						String tmpNumber;
						// Each label is split on ':' and the trimmed text between the first and
						// second colon, cut at '@', is compared with initialPhoneNum. For "Work:
						// 12345@host" that gives "12345", and a match selects that entry.
						for (String number : mContactLabels) {
							String[] tmpArr = number.split(":");
							if (tmpArr.length > 1) {
								tmpNumber = tmpArr[1].trim();
								if (tmpNumber.contains("@")) {
									tmpNumber = tmpNumber.substring(0, tmpNumber.indexOf("@"));
								}
								if (initialPhoneNum.equals(tmpNumber)) {
									mScreen.getBtnSendFrom().setText(number);
									mSelectedItemPosition = mContactLabels.indexOf(number);
									break;
								}
							}
						}
					} else {
						// With no number known, the first entry whose label starts with the
						// localized mobile type is selected; if none matches, entry 0 stays
						// selected.
						for (String number : mContactLabels) {
							String[] tmpArr = number.split(":");
				    	    if (tmpArr[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile))) {
								mScreen.getBtnSendFrom().setText(number);
								mSelectedItemPosition = mContactLabels.indexOf(number);
								break;
				    	    }
						}
					}
				} else {
					// A contact with no usable numbers falls back to the free recipient field,
					// filled with the session's address.
					mScreen.getBtnSendFrom().setVisibility(View.GONE);
					mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
	
					// Put the session address into the "to" section.
					String number = mImSession.getRemoteAddress();
					if (!showUriDomain && number.contains("@")) {
						number = Utils.getPartBeforeAtSign(number);
					}
					mScreen.getMessageTo().setText(number);
				}		
	        } else { // Just a phone number
				// No contact was found, so the address is edited as plain text in the To field.
				mScreen.getBtnSendFrom().setVisibility(View.GONE);
				mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
				mScreen.getContactLayout().setVisibility(View.GONE);
	
				// Fill the "to" section unless this is a new SMS session
	   			if(mImSession.getRemoteAddress()!=null && mImSession.getUser()!=null && !mImSession.getUser().equals("#SMS_SESSION#")){
	   				String number = mImSession.getRemoteAddress();
	   				if (!showUriDomain && number.contains("@")) {
	   					number = Utils.getPartBeforeAtSign(number);
	   				}
	   				mScreen.getMessageTo().setText(number);
	   			}
	        }

			// Watchers are attached only after the fields have been filled, so the setup above
			// does not trigger state updates or recipient checks.
			mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
			mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);
			
			// hide/show softkeyboard
			new Handler().postDelayed(
					new Runnable() {
						public void run() {
							EditText et = mScreen.getMessageTo();
							// About 200 ms after setup, a synthetic tap on the To field and then,
							// when a recipient already exists, on the message body places focus
							// and brings up the keyboard on the field the user needs next.
							et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
							et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
							if (!TextUtils.isEmpty(et.getText()) ||
								mScreen.getMessageTo().getRecipientsCount() > 0 ||
								mContactLabels.size() > 0) {
								et = mScreen.getMessageText();
								et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
								et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
							}				
						}
					}, 200);
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the observer registration made in onCreate.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Brings the send controls in line with whatever the fields hold now. The -1 makes
		// setSMSCounters read the body length itself.
		updateMessageTextState();
		setSMSCounters(-1);
	    // While this screen is shown, the window resizes for the keyboard, the orientation follows
	    // the user, and the navigation screen is hidden; onStop reverses all three.
	    getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		// Open contact-picker and canned-message dialogs are closed on stop so they do not outlive
		// the screen.
		if(lDialog != null && lDialog.isShowing()){
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(lDialog);
		}
		
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		// Puts back the portrait lock and the navigation screen that onStart changed.
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	    
	    if (mDialog != null && mDialog.isShowing())
	    {
	    	mDialogUICtrl.dismiss(mDialog);
	    }
	    mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {

	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Switch to SMS Inbox
			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	protected void mapColoringViews() {
		// Maps the header, contact name, To button, canned-message button and send button to brand
		// colour settings; the name uses the inverse of the nav-bar colour so it stays readable on
		// the header.
		super.mapColoringViews();
		addColorViewMapping(R.id.im_sms_screen_ContactLayout, null,ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_sms_screen_tvContactName, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null,ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_chips_sms_screen_btnCannedMessage, null,ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null,ESetting.ColorBrandDefault);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);

		boolean handled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				handled = checkMessageAndSend();
			} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				Log.d(LOG_TAG, "SMS Abandoned - delete session");
				boolean shouldDeleteConversation = false;
								
				if (mImSession == null) 
					Log.d(LOG_TAG, "mImSession is null");
				
				// if there are no messages, we can delete the conversation
				if (mImSession.getNumberOfTotalMessages() == 0) {
					shouldDeleteConversation = true;
				}
				
				// Check for valid recipient
				if (mScreen.getMessageTo().hasValidRecipient()) {
					
				}
				
				if (shouldDeleteConversation) {
					mImUICtrl.deleteImSession(mImSession);
				}
				
				// clear entry fields
				mScreen.getMessageText().setText("");
				mScreen.getMessageTo().setText("");

        		// removeScreen returns null when it has nothing to remove; the session list is
        		// then shown directly so back still leads somewhere.
        		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
					mImUICtrl.setSessionType(mImSession.getSessionType());
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
        		}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mScreen.getBtnSendFrom().getId()) {
			
			final IDialogUiCtrlActions dlgUiCtrl = getMainActivity().getUIController().getDialogUICBase()
					.getUICtrlEvents();
			
			// The picker shows the same labels as the button, with the current index pre-checked;
			// picking one updates the index and button text and closes the dialog.
			final CharSequence[] labelsToShow = new CharSequence[mContactLabels.size()];
			for (int i = 0; i < mContactLabels.size(); i++)
				labelsToShow[i] = mContactLabels.get(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setSingleChoiceItems(labelsToShow, mSelectedItemPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedItemPosition = which;
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
					dlgUiCtrl.dismiss((Dialog)dialog);
				}
			});
			AlertDialog alertDlg = builder.create();
			dlgUiCtrl.show(alertDlg);
		}
		else if (v.getId() == mScreen.getSendBtn().getId()) {
			checkMessageAndSend();
		}
		else if (v.getId() == mScreen.getMessageToBtn().getId()) {
			try{
				int theme = 0;
				if(Utils.getApiLevel() <= 10){
					theme = R.style.CustomDialog_v10;
				}
				// API level 10 and older get a custom dialog theme; newer ones pass 0. Any failure
				// while building the picker is logged and rethrown unchecked.
				lDialog = new ContactsAddToExisting(getMainActivity(), this, null, theme);
				lDialog.setTitle(R.string.tSelectContact);
				
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(lDialog);
			}
			catch(Exception ex){
				Log.e(LOG_TAG, "caught exception #01");
				throw new RuntimeException(ex);
			}			
		} else if (v.getId() == mScreen.getCannedMessagesButton().getId()) {
			displayCannedIM();
		}
		else if (v.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
			// The new-line row keeps its text in the tag of its TextView, and that text is
			// appended at the end of the body.
			String cannedMessage = ((TextView) mDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)).getTag().toString();
			mScreen.getMessageText().append(cannedMessage);
			mDialogUICtrl.dismiss(mDialog);
			showSoftKeyboard();
		}
	}

	private void displayCannedIM() {
		// A new dialog is built on every open, with the same old-API theme choice as the contact
		// picker, and wired back to this screen for row clicks and choices.
		if(Utils.getApiLevel() <= 10){
			mDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
		}else{
			mDialog = new Dialog(getMainActivity());
		}
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.canned_im_actions);
		mDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
		mCannedIMListView = (LinearLayout)mDialog.findViewById(R.id.canned_im_actions_lvMessages);
		mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, ImChipsSmsScreen.this);
		fillCannedIM();
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
	}

	private void fillCannedIM() {
		// Reads the string resources tCannedIM1 to tCannedIM10 in order and keeps only non-empty
		// ones, so the list shows up to ten messages.
		final int MAX_NUM_CANNED_MSGS = 10;
		ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
		String resourceID = "tCannedIM";
		for (int i=1; i<MAX_NUM_CANNED_MSGS+1; i++) {
			CannedIM msg = new CannedIM();
			String message = Utils.getResourceString(resourceID + i) ;
		
			if (!TextUtils.isEmpty(message)) {
				msg.setMessage(message);
				cannedMessages.add(msg);
			}
		}

		mCannedAdapter.assignData(cannedMessages);
	}

	@Override
	public void onCannedIMChosen(String aChoosenCannedIM) {
		// The canned text goes on a new line after whatever has been typed already.
		mScreen.getMessageText().append("\n");
		mScreen.getMessageText().append(aChoosenCannedIM);
		mDialogUICtrl.dismiss(mDialog);
		showSoftKeyboard();
	}

	private void showSoftKeyboard(){
		// After 200 ms, a synthetic tap at (0,0) on the body brings the keyboard back. The
		// selection saved beforehand is restored, since the tap would otherwise move the cursor.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				int start = mScreen.getMessageText().getSelectionStart();
				int end = mScreen.getMessageText().getSelectionEnd();
				
				mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				
				mScreen.getMessageText().setSelection(start, end);
			}	
		}, 200);		
	}

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {
		if (aContactsFullInfo != null) {
			if (!aContactsFullInfo.isFacebookOnly()) {
				mScreen.getMessageText().setEnabled(true);
				if (mScreen.getMessageText().getText().toString().trim().length() > 0) {
					mScreen.getSendBtn().setEnabled(true);
				}
				mImSession.setContactId(aContactsFullInfo.getId());
				
				// Store for future use in CtrlState
				mImUICtrl.setLastIMSession(mImSession);
				// Stores the chosen contact on the session and runs onCreate again, so the screen
				// rebuilds in contact mode with that contact's numbers.
				onCreate();
				mScreen.getCannedMessagesButton().setEnabled(true);
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tFacebookSmsError, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {
		// An incoming VoIP call closes the suggestion drop-down, the selected chip and any
		// invalid-recipient dialog so they do not sit over the call UI; the other phone events are
		// ignored here.
		if (uiState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
			mScreen.getMessageTo().dismissDropDown();
			mScreen.getMessageTo().clearSelectedChip();
			if (mErrorDialog != null
					&& mErrorDialog.isShowing()) {
				mErrorDialog.dismiss();
			}
		}
	}

	@Override
	public void onPhoneUIShutdown() { }

	public void OnCallVideoStateChanged(CallData callData){}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) { }

	@Override
	public void onBlueToothStateChanged(boolean on) { }

	@Override
	public void onCallQualityChanged(int quality) { }

	@Override
	public void onForceCallUi() { }

	@Override
	public void onMicrophoneMuteStateChanged() { }

	@Override
	public void onMissedCall() { }
	
	@Override
	public void onNewCommLog(ICommLog aCommLog) { }

	@Override
	public void onGoodQualityProven() { }

	@Override
	public void onPktLossInfo(int fractionLost) { }

	@Override
	public void onNoAudioFix(CallData cd, INetworkCtrlObserver.EConnType lastNtkType) { }

	@Override
	public void onSetPhoneNumber(String number) { }

	@Override
	public void onSetAddCallPhoneNumber(String number) { }

	@Override
	public void onPoorNetworkQuality(boolean active) { }

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType) { }

	@Override
	public void onWiredHeadsetStateChanged(boolean plugged) { }
	
	@Override
	public void OnCallDataUpdated(CallData callData){}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceStatus) {}

	@Override
	public void onNativeCallTerminated() {	}

	private void setupPageScreen()
	{
		mScreen.getMessageText().setText("");
		// The default avatar is set before any contact is known, so the header never shows an
		// empty image.
		mScreen.getContactPhoto().setImageBitmap(((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap());
	}

	private void updateMessageTextState()
	{
		// The body and canned button are disabled only when there is no recipient source at all:
		// the To field is blank and the send-from button is hidden. Send also needs a non-blank
		// body.
		if (TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()) &&
			mScreen.getBtnSendFrom().getVisibility() == View.GONE) {
			mScreen.getMessageText().setEnabled(false);
			mScreen.getSendBtn().setEnabled(false);
			mScreen.getCannedMessagesButton().setEnabled(false);
		} else {
			mScreen.getMessageText().setEnabled(true);
			mScreen.getCannedMessagesButton().setEnabled(true);
			if (TextUtils.isEmpty(mScreen.getMessageText().getText().toString().trim())) {
				mScreen.getSendBtn().setEnabled(false);
			} else
				mScreen.getSendBtn().setEnabled(true);
		}
	}

	private boolean checkMessageAndSend()
	{
		boolean result = false;
		String lTo = "";
		if (mTooManyRecipients) {
			// The over-limit message is formatted with the configured maximum, and focus goes back
			// to the recipients so they can be trimmed.
			String message = String.format(getMainActivity().getString(R.string.tExceededRecipientLimit),
					mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
			CustomToast.makeCustText(getMainActivity(), message, Toast.LENGTH_LONG).show();
			mScreen.getMessageTo().requestFocus();
			return false;
		}
		// A visible To field means free recipients; otherwise the contact number chosen in the
		// send-from picker is used.
		if (mScreen.getMessageToLayout().getVisibility() == View.VISIBLE) {
			// Every number in the list becomes a destination. One unusable number stops the send
			// before any message goes out.
			List<String> recipientList = mScreen.getMessageTo().getNumbers();
			List<String> lAddresses = new ArrayList<String>();
			String lMessage = mScreen.getMessageText().getText().toString();
			if (TextUtils.isEmpty(lMessage)) {
				return false;
			}
			
			if (recipientList == null || recipientList.size() == 0) {
				return false;
			}
			if (!mScreen.getMessageTo().hasValidRecipient()) {
				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, 
						R.string.tInvalidRecipientsDialogMessage);
				return false;
			}
			// Each chip is cut at '@' and then sanitized; "+1 555-0100@host" becomes "+15550100",
			// while "alice@host" becomes empty and stops the send.
			for (String lRecipient : recipientList) {
				lTo = lRecipient;
				if (lTo.contains("@")) {
					lTo = lTo.substring(0, lTo.indexOf("@"));
				}
				lTo = getSanitizedSmsNumber(lTo);
				if (TextUtils.isEmpty(lTo)) {
					displayErrorDialog(R.string.tInvalidRecipientsDialogTitle,
							R.string.tInvalidRecipientsDialogMessage);
					return false;
				}
				lAddresses.add(lTo);
			}
			// Fields are cleared and the keyboard hidden only after every recipient has passed, so
			// a failed check leaves the draft in place.
			mScreen.getMessageText().setText("");
			mScreen.getMessageTo().setText("");
			// lAddresses are ready to send
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
			// --- Couse of possible change of session address.
			String lDomain = "";
			// The domain comes from the session's account; with no account it is empty, and an
			// address looks like "15550100@".
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (lAccount != null) {
				lDomain = lAccount.getDomain();
			}
			
			for (String lNumber : lAddresses) {
				String lSipAddress = String.format("%s@%s", lNumber, lDomain);
				// The session is replaced because the address may differ from the one the screen
				// opened with. Later sends and the back key use the last recipient's session.
				mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), lSipAddress, ImSession.ESessionType.eSMS);
				
				final InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
				mImUICtrl.sendMessage(lInstantMessage);
			}

			// Store for future use in CtrlState
			mImUICtrl.setLastIMSession(mImSession);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
			result = true;
		} else {
			// Original functionality for one person
			if (!PhoneNumberUtils.isWellFormedSmsAddress(getSelectedPhoneNumber(mSelectedItemPosition))) {
				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle,
						R.string.tInvalidRecipientsDialogMessage);
				return false;
			}
			String formattedPhone = getSelectedPhoneNumber(mSelectedItemPosition);
			int phoneType = getSelectedPhoneNumberType(mSelectedItemPosition);
			if (phoneType == -888 || phoneType == -999) /* Contact SIP address */
				lTo = formattedPhone;
			else {
				// Any other type is reduced to its digits, one character at a time; "+1 (555)
				// 0100" becomes "15550100", with the plus sign dropped.
				for(int j=0; j<formattedPhone.length(); j++){
					char[] ch = {formattedPhone.charAt(j)};
					CharSequence ch2 = new String(ch);
					if(TextUtils.isDigitsOnly(ch2)){
						lTo += ch2;
					}
				}
			}
			
			if (TextUtils.isEmpty(lTo)) {
				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, 
						R.string.tInvalidRecipientsDialogMessage);
				return false;
			}
			
			// Unlike the multi-recipient path, the body is trimmed here, and a whitespace-only
			// message is not sent.
			String lMessage = mScreen.getMessageText().getText().toString().trim();
			if (TextUtils.isEmpty(lMessage)) {
				return false;
			}
			
			mScreen.getMessageText().setText("");
			mScreen.getMessageTo().setText("");
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
			
			// --- Couse of possible change of session address.
			String lDomain = "";
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if(lAccount != null){
				lDomain = lAccount.getDomain();
			}
			
			String lSipAddress = String.format("%s@%s", lTo, lDomain);
			// Starts (or obtains) the SMS session for the resolved address and makes it the
			// current session before the message is built on it.
			mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), lSipAddress, ImSession.ESessionType.eSMS);
			
			final InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
			mImUICtrl.sendMessage(lInstantMessage);

			// Store for future use in CtrlState
			mImUICtrl.setLastIMSession(mImSession);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();				
			result = true;
		}
		return result;
	}
	
	private String getSanitizedSmsNumber(String number) {
		
		int len = number.length();
		final StringBuilder ret = new StringBuilder(len);
		char c;
		for (int i = 0; i < len; i++) {
			c = number.charAt(i);
			// Character.isDigit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
			if (c == '+' && ret.length() == 0) 
				ret.append(c);
			if (Character.isDigit(c))
				ret.append(c);
			if (c == '@') {
				ret.append(c);
			}
		}
		return ret.toString();
	}
	
	private void displayErrorDialog(int title, int message) {
		// Builds and shows the dialog at once, storing it in mErrorDialog; OK closes it and puts
		// focus back on the To field.
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
				.setTitle(title).setMessage(message)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mScreen.getMessageTo().requestFocus();
						mErrorDialog = null;
					}
				});
		mErrorDialog = builder.create();
		mErrorDialog.show();
	}

	private void setSMSCounters(int charCounter)
	{
		int messageCounter;
		
		// A negative argument means the length is read from the message field. onStart passes -1
		// and the watcher passes the new length.
		if (charCounter < 0)
			charCounter = mScreen.getMessageText().getText().length();
		
		// Total count
		messageCounter = ((charCounter - 1) / 160) + 1;

		// Counter of charaters in current message
		charCounter = charCounter - (messageCounter - 1) * 160;
		
		// Counter of free charaters in current message
		charCounter = 160 - charCounter;

		String info = "" + charCounter;

		// The message count is added only once the text needs more than one SMS; 160 characters
		// still show just "0".
		if (messageCounter > 1) 
		{
			info += " / " + messageCounter;
		}
		
		mScreen.getCounter().setText(info);
	}
	
	/**
	 * Extension of the TextWatcher used to track the number of characters used when
	 * composing an SMS.  The onTextChanged call back stores the current string so the
	 * afterTextChanged method can update the SMS character counters.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		private String mNewText;
		
		@Override
		public void onTextChanged(CharSequence aText, int start, int before, int count) {
			// Saves the full new text so that afterTextChanged can pass its length to the counter.
			mNewText = aText.toString();
		}
		
		@Override
		public void beforeTextChanged(CharSequence aText, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable aText) {
			updateMessageTextState();
			setSMSCounters(mNewText.toString().length());
		}
	};
	
	/**
	 * Extension of the TextWatcher used to enable the message text field if
	 * there is something in the To text field
	 */
	TextWatcher mMessageToWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence aText, int start, int before, int count) { }
		
		@Override
		public void beforeTextChanged(CharSequence aText, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable aText) {
			// Every change to the recipients recalculates both the enabled state of the composer
			// and the over-limit flag used when sending.
			updateMessageTextState();
			checkForTooManyRecipients();
		}
	};

	protected void checkForTooManyRecipients() {
		// Uses a strict greater-than, so exactly MaxSmsRecipients chips are still allowed.
		mTooManyRecipients = mScreen.getMessageTo().getRecipientsCount() 
			> mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
	}

	private void initRecipientList() {
		int count = mScreen.getMessageTo().getRecipientsCount();
		
		// Over the limit, the field takes no keyboard input; otherwise it accepts multi-line text
		// with the visible-password variation, which turns off the keyboard's text suggestions.
		if (count > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients)) {
			// Suppress soft keyboard
			mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
		} else {
			// Show soft keyboard
			mScreen.getMessageTo().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	private void setMessageLimit(){
		// Applied only when the FeatureLimitSMSCompositionLength setting is on. Accounts that
		// split long SMS get no filter, and others are capped at one 160-character message.
		// Nothing happens with no session or account.
		if(mImSession != null){
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if(lAccount != null){
				if(lAccount.getSplitSMS()){
					mScreen.getMessageText().setFilters(new InputFilter[] {});
				}else{
					InputFilter[] loFilters = new InputFilter[1];
					loFilters[0] = new InputFilter.LengthFilter(160); // Single SMS length limit
					mScreen.getMessageText().setFilters(loFilters);
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	//
	//		Contact support methods
	//
	//-------------------------------------------------------------------------
	private void addContactPhone(PhoneNumber phone) {
		// A null phone adds nothing; otherwise its number and subtype go through the two-argument
		// overload.
		if (phone != null) {
			addContactPhone(phone.getNumber(), phone.getSubType());
		}
	}

	
	private void addContactPhone(String number, int type) {
		if (TextUtils.isEmpty(number) == false) {
			// Unless ShowUriDomain is on, the text from '@' onward is dropped before the "#type"
			// suffix is added; "bob@host" with type 3 is stored as "bob#3".
			final String s = !showUriDomain && number.contains("@") ?
					number.substring(0, number.indexOf("@")) : number;
			mContactPhones.add(s + "#" + type);
		}
	}
	
	private String getSelectedPhoneNumber(int index) {
		// Returns the text before the first '#'. An empty list logs an error and returns "", which
		// the send path rejects as invalid.
		if (mContactPhones != null && !mContactPhones.isEmpty()) {
			String phone = mContactPhones.get(index);
			if (phone != null)
				return phone.substring(0, phone.indexOf("#"));
		}
		Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index=" + index);
		return "";
	}

	private int getSelectedPhoneNumberType(int index) {
		// Parses the text after the first '#' as the type; a missing '#' or a value that is not a
		// number logs an error and returns -1.
		String phone = "";
		if (mContactPhones != null) {
			phone = mContactPhones.get(index);
			
			if (phone != null && phone.contains("#")) {
				try {
					return Integer.parseInt(phone.substring(phone.indexOf("#")+1, phone.length()));
				}catch(Exception ex){}
			}
		}
		
		Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = " + phone + " index=" + index);
		return -1;
	}

	private void _applyColors() {}
}
