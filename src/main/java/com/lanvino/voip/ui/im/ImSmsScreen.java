/*
 * Runs the screen for composing an SMS in the session last opened by the IM controller. onCreate
 * resolves a contact for that session, either by its local contact id or through a Genband lookup
 * on the remote address, and fills two parallel lists. mContactPhones holds "number#type" entries
 * and mContactLabels holds display labels, and both are indexed by mSelectedItemPosition. The
 * send-from picker, the contact picker and the canned-message dialog all feed state back into this
 * screen. checkMessageAndSend turns the chosen recipient into "to@domain", starts an SMS session
 * and sends the text, while a text watcher keeps the remaining-characters counter current.
 */
package com.lanvino.voip.ui.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

import java.util.ArrayList;
import java.util.List;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.sms.ImSmsScreenWrapper;

public class ImSmsScreen extends IMBaseScreen implements View.OnKeyListener, View.OnClickListener, IContactsAddToExistingCallback, ICannedIMChooseCallback {
	private final static String LOG_TAG = "ImSmsScreen";
	private ImSmsScreenWrapper mScreen;

	/**
	 * Each entry is "number#type"; getSelectedPhoneNumber and getSelectedPhoneNumberType split it
	 * back apart at the first '#'.
	 */
	private List<String> mContactPhones = new ArrayList<String>();
	/**
	 * Kept in step with mContactPhones so that one index selects both a label and its number; the
	 * picker dialog shows these strings.
	 */
	private List<String> mContactLabels = new ArrayList<String>();
	// number of selected item to show in mScreen.getBtnSendFrom()
	private int mSelectedItemPosition;

	private ImSession mImSession;
	private ContactsAddToExisting lDialog;
    /**
     * Holds the canned-message dialog; displayCannedIM replaces it on each open, and onStop
     * dismisses it if it is still showing.
     */
    private Dialog mDialog;
    private ImCannedMessageListAdapter mCannedAdapter;
    private LinearLayout mCannedIMListView;
    /**
     * Copied from the ShowUriDomain setting in onCreate; when false, the '@' part is cut from
     * stored numbers and from the displayed recipient.
     */
    private boolean showUriDomain = false;

    /**
     * Posts the delayed keyboard runnable; onStop clears every pending callback on it so that
     * runnable cannot touch views after the screen stops.
     */
    private Handler mHandler = new Handler();

	public ImSmsScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mScreen = new ImSmsScreenWrapper(getScreenLayout());
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);

		// Runs after the listeners are attached, so the text watcher sees the cleared message
		// field and updates the counter.
		setupPageScreen();
	}

    @Override
    protected int getLayoutResourceId() {
        return R.layout.im_sms_screen;
    }

    @Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG,"onCreate() called");
		// Resetting to 0 first means that, when no label matches below, the first label stays
		// selected.
		mSelectedItemPosition = 0;
		mImSession = mImUICtrl.getLastIMSession();
		
		// With SMS disabled, the details screen is removed and the method returns before the
		// session is read any further.
		if(!mSettingsUICtrl.getBool(ESetting.Sms)){
			boolean addPreviousToBackStack = false;
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, addPreviousToBackStack);
			return;
		}

		showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);

		ContactFullInfo mContact = null;
		String rAddress = mImSession.getRemoteAddress();
        // A positive contact id takes priority; the Genband branch only runs when there is no
        // local id and the address lacks the SMS session marker.
        if (mImSession.getContactId() > 0) {
            mContact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents()
                    .getFullContactData(mImSession.getContactId());
        } else if (mSettingsUICtrl.genbandEnabled() && rAddress != null &&
                    !rAddress.contains("#SMS_SESSION#")) {
            IGenbandContactUICtrlEvents lGenbandCtrl = getMainActivity().getUIController().
                    getGenbandContactUICBase().getUICtrlEvents();
            //check if sip address belongs to genband contact
            GenbandContactDataObject lGenbandContact = null;
            List<GenbandContactDataObject> lGContacts =
                    lGenbandCtrl.getContactByAddress(rAddress, mImSession.getAccountId());
            // Falls back to a number lookup using the text before '@'; for example "5551234@host"
            // is searched as "5551234".
            if ((lGContacts == null || lGContacts.isEmpty()) && rAddress != null
                    && rAddress.contains("@")) {
                lGContacts = lGenbandCtrl.getContactByNumber(rAddress.substring(0,
                        rAddress.indexOf("@")), mImSession.getAccountId());
            }
            // Only the first match is used when several Genband contacts share the address.
            if (lGContacts != null && !lGContacts.isEmpty()) {
                lGenbandContact = lGContacts.get(0);
            }
            
            if (lGenbandContact != null) {
                mContact = GenbandContactDataConversion.
                        getFriendsContactFullInfo(lGenbandContact);
            }
        }

		if (mContact != null) {
			mScreen.getMessageTo().setText("");
			mContactPhones.clear();
			mContactLabels.clear();
			// take the number following the SMS session marker, if any
			String initialPhoneNum = mImSession.getRemoteAddress();
            // For an address such as "x#SMS_SESSION#5551234@host", the part after the marker is
            // "5551234@host", which is cut to "5551234". A part starting with '@' yields null, so
            // the mobile-label rule below applies instead.
            if (mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
				String tmpArr[] = mImSession.getRemoteAddress().split("#SMS_SESSION#");
                if (tmpArr.length > 1) {
					initialPhoneNum = tmpArr[1];
                    if (initialPhoneNum.startsWith("@")) {
                        initialPhoneNum = null;
                    }
                    else if (initialPhoneNum.contains("@")) {
                        initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
                    }
				}
			}
			mScreen.getMessageToLayout().setVisibility(View.GONE);
			mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
			mScreen.getContactLayout().setVisibility(View.VISIBLE);
			if (mImSession.getMUCRoom() == null) {
				mScreen.getContactName().setText(mContact.getDisplayName());
			}else{
				mScreen.getContactName().setText(mImSession.getParticipantNames());
			}
			
			if (mContact.getPhoto() != null) {
				mScreen.getContactPhoto().setImageBitmap(mContact.getPhoto());
				mImSession.setContactPhoto(mContact.getPhoto());
			}else{
				// The default avatar is also stored on the session, so the session always gets a
				// photo.
				Bitmap defaultAvatar = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				mScreen.getContactPhoto().setImageBitmap(defaultAvatar);
				mImSession.setContactPhoto(defaultAvatar);
			}

			
			// Phones, then the SIP address, then softphones are added in this order; the selected
			// index relies on both lists growing together.
			if (mContact.getPhones() != null && !mContact.getPhones().isEmpty()) {
				for (PhoneNumber phone : mContact.getPhones()) {
					addContactPhone(phone);
					if (phone != null && !TextUtils.isEmpty(phone.getNumber())) {
						mContactLabels.add(phone.getSubTypeString() + ": " + phone.getNumber());
					}
				}
			}
			if (Utils.isCompatible(9) && !TextUtils.isEmpty(mContact.getSipAddress())) {
				// The SIP address is stored with type -999, which checkMessageAndSend later sends
				// unchanged instead of stripping it to digits.
				addContactPhone(mContact.getSipAddress(), -999);
				mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + mContact.getSipAddress());
			}
			if (mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()) {
				for (PhoneNumber phone : mContact.getSoftphones()) {
					addContactPhone(phone);
					if (phone != null && !TextUtils.isEmpty(phone.getNumber())) {
						// Softphone labels pass showUriDomain to getNumber, so the label can
						// differ from the number stored in mContactPhones.
						mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + phone.getNumber(showUriDomain));
					}
				}
			}

			if (mContactLabels.size() > 0) {
				mScreen.getMessageToLayout().setVisibility(View.GONE);
				mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
				// Shows label 0 as the default before any match below overrides it.
				mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));

				if (initialPhoneNum != null) {
                    if (initialPhoneNum.contains("@")) {
                        initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
                    }
					for (String number : mContactLabels) {
						// A label such as "Mobile: 5551234" splits into "Mobile" and " 5551234";
						// the trimmed second part is compared to the number taken from the session
						// address.
						String tmpArr[] = number.split(":");
                        if (tmpArr.length > 1 && initialPhoneNum.equals(tmpArr[1].trim())) {
							mScreen.getBtnSendFrom().setText(number);
							mSelectedItemPosition = mContactLabels.indexOf(number);
							break;
						}
					}
				}
				else {
					// With no number from the address, the first label whose type text equals the
					// localized mobile string is preselected.
					for (String number : mContactLabels) {
						String tmpArr[] = number.split(":");
                        if (tmpArr[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile))) {
							mScreen.getBtnSendFrom().setText(number);
							mSelectedItemPosition = mContactLabels.indexOf(number);
							break;
						}
					}
				}

			} else {
				// The contact has no usable numbers, so the editable recipient field takes over
				// and shows the raw session address.
				mScreen.getBtnSendFrom().setVisibility(View.GONE);
				mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
				String number = mImSession.getRemoteAddress();
				if (!showUriDomain && number.contains("@")) {
					number = Utils.getPartBeforeAtSign(number);
				}
				mScreen.getMessageTo().setText(number);
			}
		}else{
			mScreen.getBtnSendFrom().setVisibility(View.GONE);
			mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
			mScreen.getContactLayout().setVisibility(View.GONE);
			// A session whose user is only the SMS marker leaves the recipient field empty.
			if (mImSession.getRemoteAddress() != null && mImSession.getUser() != null && ! mImSession.getUser().equals("#SMS_SESSION#")) {
				String number = mImSession.getRemoteAddress();
				if (!showUriDomain && number.contains("@")) {
					number = Utils.getPartBeforeAtSign(number);
				}
				mScreen.getMessageTo().setText(number);
			}
		}
		// Both fields lose focus so the screen does not open with the keyboard up.
		mScreen.getMessageTo().clearFocus();
		mScreen.getMessageText().clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setSMSCounters(-1);
		
		// Resize mode and user-chosen orientation last only while this screen is shown; onStop
		// puts back an unspecified input state and portrait orientation.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

	}

	@Override
	protected void onStop() {
        // The contact picker is dismissed through the dialog controller, matching how it was shown
        // in onClick.
        if (lDialog != null && lDialog.isShowing()) {
        	getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(lDialog);
        }
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		if (mDialog != null && mDialog.isShowing()) {
			mDialogUICtrl.dismiss(mDialog);
		}
		mHandler.removeCallbacksAndMessages(null);
		// The superclass runs last, after this screen's dialogs and pending callbacks are gone.
		super.onStop();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState s) {
		// Do nothing
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState s) {
		// Do nothing
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves for the session list and keeps the session; onKey handles back pressed
		// inside the message field differently.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.im_sms_screen_ContactLayout, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_sms_screen_tvContactName, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean toReturn = false;
		Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);
		// Only the first back press with no repeats counts, so a held key does not run this twice.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Log.d(LOG_TAG, "SMS Abandoned - delete session");
			if (mImSession == null) {
				Log.d(LOG_TAG, "mImSession is null");
			} else if (mImSession.getReadOnlyList() == null) {
				Log.d(LOG_TAG, "mImSession.getAllSessionMessages() is null");
			}
			// A session with no messages is deleted, so leaving an unsent SMS leaves no empty
			// session behind.
			if (mImSession.getReadOnlyList().size() == 0) {
				mImUICtrl.deleteImSession(mImSession);
			}

			mScreen.getMessageText().setText("");
			mScreen.getMessageTo().setText("");

			// When removing the details screen yields null, the session list is shown instead so
			// the user is not left on this screen.
			if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
				mImUICtrl.setSessionType(mImSession.getSessionType());
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			}

			toReturn = true;
		}
		return toReturn;
	}

	@Override
	public void onClick(View aView) {
		if (aView.getId() == mScreen.getBtnSendFrom().getId()) {
			final IDialogUiCtrlActions dlgUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
			// The labels are copied into an array for setSingleChoiceItems, with the current index
			// as the checked item.
			CharSequence[] labelsToShow = new CharSequence[mContactLabels.size()];
			for (int i = 0; i < mContactLabels.size(); i++) {
				labelsToShow[i] = mContactLabels.get(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setSingleChoiceItems(labelsToShow, mSelectedItemPosition, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing an item updates the shared index, so the next send uses the number
					// at the same position in mContactPhones.
					mSelectedItemPosition = which;
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
					dlgUiCtrl.dismiss((Dialog) dialog);
				}
			});
			AlertDialog alertDlg = builder.create();
			dlgUiCtrl.show(alertDlg);
		} else if (aView.getId() == mScreen.getMessageToBtn().getId()) {
			// Theme 0 leaves the dialog on its default theme; API level 10 and below get the
			// custom dialog style.
			int theme = 0;
			try {
				if (Utils.getApiLevel() <= 10) {
			        theme = R.style.CustomDialog_v10;
			    }

				// This screen is the callback, so a picked contact arrives in
				// onExistingContactSelected.
				lDialog = new ContactsAddToExisting(getMainActivity(), this, null, theme);
				lDialog.setTitle(R.string.tSelectContact);
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(lDialog);
			} catch (Exception e) {
				Log.e(LOG_TAG,"caught exception #01");
				// Any failure while building or showing the picker is logged and rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		} else if (aView.getId() == mScreen.getSendBtn().getId()) {
			checkMessageAndSend();
		} else if (aView.getId() == mScreen.getCannedMessagesButton().getId()) {
            displayCannedIM();
        } else if (aView.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
            // The tag on the newline item holds the text to append. This path adds no leading
            // newline, unlike onCannedIMChosen.
            String cannedMessage = ((TextView) mDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)).getTag().toString();
            mScreen.getMessageText().append(cannedMessage);
            mDialogUICtrl.dismiss(mDialog);
            showSoftKeyboard();
        }
	}

    /**
     * Each call builds a new dialog and adapter. The new-line item sends its clicks to onClick
     * here, and list items reach onCannedIMChosen through the adapter.
     */
    private void displayCannedIM() {
        if (Utils.getApiLevel() <= 10) {
            mDialog = new Dialog(getMainActivity(),R.style.CustomDialog_v10);
        } else {
            mDialog = new Dialog(getMainActivity());
        }
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.canned_im_actions);
        mDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
        mCannedIMListView = (LinearLayout) mDialog.findViewById(R.id.canned_im_actions_lvMessages);
        mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);
        fillCannedIM();
        //color dialog
        ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
        ArrayList<ColoringData> mapping;
        mapping = new ArrayList<ColoringData>();
        // Only the new-line row is colored here, using the selection color.
        mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine,null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews(layout, mapping);
        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
    }

    private void fillCannedIM() {
        ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
        String resourceID = "tCannedIM";
        // Reads resource strings tCannedIM1 to tCannedIM10 and skips empty ones, so the list holds
        // between zero and ten entries.
        for (int i = 1; i < 11; i++) {
            CannedIM msg = new CannedIM();
            String message = Utils.getResourceString(resourceID + i);
            if (!TextUtils.isEmpty(message)) {
                msg.setMessage(message);
                cannedMessages.add(msg);
            }
        }
        mCannedAdapter.assignData(cannedMessages);
    }
	
	
	/**
	 * onTextChanged saves the new text and afterTextChanged passes its length on, so the counter
	 * follows every edit.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {

        private String mNewText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewText = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setSMSCounters(mNewText.toString().length());
        }
    };

    /**
     * Assigned during instance initialization, which Java runs after the superclass constructor
     * returns and before the constructor body, so getMainActivity must already be usable then.
     */
    private IDialogUiCtrlActions mDialogUICtrl =
    	getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();

    @Override
    public void onCannedIMChosen(String aChoosenCannedIM) {
    	// A newline is added before the canned text, so it starts on its own line.
    	mScreen.getMessageText().append("\n");
    	mScreen.getMessageText().append(aChoosenCannedIM);
    	mDialogUICtrl.dismiss(mDialog);
    	showSoftKeyboard();
    }

    /**
     * After 200 ms, a synthetic down/up tap at (0,0) is sent to the message field to focus it. The
     * selection is saved before and restored after, because the tap would otherwise move the
     * cursor.
     */
    private void showSoftKeyboard() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int start = mScreen.getMessageText().getSelectionStart();
                int end = mScreen.getMessageText().getSelectionEnd();
                mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                mScreen.getMessageText().setSelection(start, end);
            }
        }, 200);
    }

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {
		if (aContactsFullInfo != null) {
			// Facebook-only contacts are refused with a toast; a null contact is ignored.
			if (!aContactsFullInfo.isFacebookOnly()) {
				mImSession.setContactId(aContactsFullInfo.getId());
				mImUICtrl.setLastIMSession(mImSession);
				// Rerunning onCreate rebuilds both lists and the header from the newly linked
				// contact id.
				onCreate();
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tFacebookSmsError, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setupPageScreen() {
		mScreen.getMessageTo().setText("");
		mScreen.getMessageText().setText("");
		mScreen.getContactPhoto().setImageBitmap(((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap());
	
	}

	private boolean checkMessageAndSend() {
		boolean toReturn = false;
		String lTo = "";
		// A visible recipient field means no contact numbers are in use, so typed text is the
		// target, cut before '@'; an empty field returns false and sends nothing.
		if (mScreen.getMessageToLayout().getVisibility() == View.VISIBLE) {
			lTo = mScreen.getMessageTo().getText().toString();
			if (TextUtils.isEmpty(lTo)) {
				return toReturn;
			} else {
                if (lTo.contains("@")) {
                    lTo = lTo.substring(0, lTo.indexOf("@"));
                }
			}
		} else {
			
			String formattedPhone= getSelectedPhoneNumber(mSelectedItemPosition);
			int phoneType = getSelectedPhoneNumberType(mSelectedItemPosition);
			
			// Types -888 and -999 keep the stored number as is. Any other type, including the -1
			// error value, keeps only digits, so "+1 (555) 123-4567" becomes "15551234567".
			if (phoneType == -888 || phoneType == -999) {
				lTo = formattedPhone;
			}else{
				for (int j = 0; j < formattedPhone.length(); j++) {
					char[] ch = new char[1];
					ch[0] = formattedPhone.charAt(j);
					String tmpStr = new String(ch);
					if (TextUtils.isDigitsOnly(tmpStr)) {
						lTo += tmpStr;
					}
				}
			}
		}
		// A message that is blank after trimming is not sent and leaves both fields untouched.
		String lMessage = mScreen.getMessageText().getText().toString().trim();
		if (!TextUtils.isEmpty(lMessage)) {
			mScreen.getMessageText().setText("");
			mScreen.getMessageTo().setText("");
			toReturn = true;
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);

			String lDomain = "";
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (lAccount != null) {
				lDomain = lAccount.getDomain();
			}
			// With no matching account the domain stays empty, for example "15551234567@".
			String lSipAddress = String.format("%s@%s", lTo, lDomain);
			// The session returned for the SMS address replaces mImSession, and it is stored as
			// the last session before the conversation screen opens.
			mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), lSipAddress, ImSession.ESessionType.eSMS);
			InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
			mImUICtrl.sendMessage(lInstantMessage);
			mImUICtrl.setLastIMSession(mImSession);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
		}
		return toReturn;
	}

	@SuppressWarnings("unused")
    private void setMessageLimit() {

		if (mImSession != null) {
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (lAccount != null) {
				if (lAccount.getSplitSMS()) {
					mScreen.getMessageText().setFilters(new InputFilter[] {});
				} else {
					InputFilter[] loFilters = new InputFilter[1];
					loFilters[0] = new InputFilter.LengthFilter(160);
					mScreen.getMessageText().setFilters(loFilters);
				}
			}
		}
	}

	private void setSMSCounters(int aCharCounter) {

		// A negative count re-reads the current field length; onStart passes -1 for that.
		if (aCharCounter < 0) {
			aCharCounter = mScreen.getMessageText().getText().length();
		}
		// Integer division gives the message count and the characters left in the last message. 0
		// characters gives "160", 160 gives "0", and 161 gives 2 messages with 1 used, shown as
		// "159 / 2".
		int lSMScounter = ((aCharCounter - 1) / 160) + 1;
		int lCharSmsCounter = aCharCounter - (lSMScounter - 1) * 160;
		lCharSmsCounter = 160 - lCharSmsCounter;
		String txt = "" + lCharSmsCounter;
		if (lSMScounter > 1) {
			txt = txt + " / " + lSMScounter;
		}
		mScreen.getCounter().setText(txt);

	}


	private void addContactPhone(PhoneNumber phone) {
		if (phone != null) {
			addContactPhone(phone.getNumber(), phone.getSubType());
		}
	}

	/**
	 * Empty numbers are skipped, so a contact with only empty numbers leaves both lists empty.
	 */
	private void addContactPhone(String number, int type) {
		if (!TextUtils.isEmpty(number)) {
			String lNumber = number;
			if (!showUriDomain && number.contains("@")) {
				lNumber = number.substring(0, number.indexOf("@"));
			}
			mContactPhones.add(lNumber + "#" + type);
		}
	}

	private String getSelectedPhoneNumber(int index) {
		if (mContactPhones != null) {
			String phone = mContactPhones.get(index);
			if (phone != null) {
				// Returns the text before the first '#', for example "5551234" from "5551234#2".
				return phone.substring(0, phone.indexOf("#"));
			}
		}
		Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index=" + index);
		return "";
	}
	
	private int getSelectedPhoneNumberType(int index) {
        String phone = "";
		if (mContactPhones != null) {
			phone = mContactPhones.get(index);
			if (phone != null) {
			    if (phone.contains("#")) {
	                try {
	                    // Parses the text after the first '#', for example 2 from "5551234#2".
	                    // When there is no '#' or parsing fails, the method returns -1.
	                    return Integer.parseInt(phone.substring(phone.indexOf("#") + 1, phone.length()));
	                } catch (Exception e) {
	                }
			    }
			}
		}
        Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = " + phone + " index=" + index);
		return -1;
	}


}
