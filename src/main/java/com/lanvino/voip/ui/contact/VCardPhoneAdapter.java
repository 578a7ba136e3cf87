/*
 * Shows a contact's phone numbers as tappable rows and, on a tap, opens a dialog offering call,
 * video and SMS for that number through a chosen account. assignData stores the list and calls
 * redraw, which rebuilds one row per number and tags each row with its list index. onClick reads
 * that tag into mPhoneNumber, picks the primary account and opens the dialog. The call, SMS and
 * account-chooser handlers then act on the shared mPhoneNumber, mAccount, mDialog and mItem, so
 * displayAccountChoose must run before them. Changes to color settings arrive through the settings
 * observer and repaint the rows.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.wrappers.NumberActionsItemWrapper;
import com.lanvino.voip.ui.contacts.wrappers.BuddyVCardItemWrapper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.ColorPickerPreference;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Set;

/**
 *  Handles and displays the VCard phone numbers in the View Person screen
 *
 */
class VCardPhoneAdapter 
        implements View.OnClickListener, IAccountChooserDialogCallback, ISettingsUiObserver 
{
	private final static String LOG_TAG = "VCardPhoneAdapter";
	private LayoutInflater mInflater = null;
	private ViewGroup mContainer;
	/**
	 * Holds the numbers being shown; a row's tag is an index into this list, so it must not change
	 * between redraw and a click.
	 */
	private ArrayList<VCard.PhoneNumberType> _data;
	private MainAct mMainAct;
	/**
	 * The number picked by the last row tap; the call and SMS handlers read it.
	 */
	private VCard.PhoneNumberType mPhoneNumber;
	private Dialog mDialog;
	/**
	 * Starts as the primary account and is replaced when the user picks another account in the
	 * chooser.
	 */
	private Account mAccount;
	private IUIController mUIController;
	private NumberActionsItemWrapper mItem;
	private String mDisplayName;
	private IViewPerson mViewPersonScreen;
	/**
	 * Stays 0 until applyColors or onSettingsChanged reads the phone foreground color setting.
	 */
	private int mForegroundColor;
	private LinearLayout mSingleContainerItem; 
	private RelativeLayout mContactPhoneContainerLayout;
	private ISettingsUiCtrlActions mSettings;
    /**
     * Read once here, so a later change to the visibility of CustomColor is not seen by redraw.
     */
    private EGuiVisibility mGuiVis;
    private IGuiKey mCustomColorGuiKey;

	
	public VCardPhoneAdapter(MainAct aMainAct, ViewGroup aContainer, IViewPerson aVCardScreen) {
		mMainAct = aMainAct;
		mUIController = mMainAct.getUIController();
		mContainer = aContainer;
		mViewPersonScreen = aVCardScreen;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		_data = new ArrayList<VCard.PhoneNumberType>();
		
		mSingleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
		mContactPhoneContainerLayout = (RelativeLayout)mSingleContainerItem.findViewById(R.id.buddy_vcard_item_llButton);
		
        mSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        // Registers for the color settings group only, so onSettingsChanged fires for color
        // changes.
        mSettings.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
        mCustomColorGuiKey = mSettings.getGuiKeyMap().getGuiKeyByName("CustomColor");
        mGuiVis = mSettings.getGuiVisibility(mCustomColorGuiKey);
        
        // Since assignData has not run yet, _data is empty and the redraw inside applyColors only
        // clears the container.
        if (mGuiVis != null && mGuiVis == EGuiVisibility.Enabled) {
        	applyColors();
        }
	}

	/**
	 * Replaces the list by reference and rebuilds every row at once.
	 */
	public void assignData(ArrayList<VCard.PhoneNumberType> aData, String aDisplayName) {
		_data = aData;
		mDisplayName = aDisplayName;
		redraw();
	}
	
	@Override
	public void onClick(View aView) {
		 if (aView.getId() ==  R.id.buddy_vcard_item_llButton) {
			// a phone number row was clicked
			Object lObject = aView.getTag();
			int liPosition = -1;
    		try {
    			// The tag is the Integer that redraw set, so its string form parses back to the
    			// row's index.
    			liPosition = Integer.parseInt(lObject.toString());
    			mPhoneNumber = _data.get(liPosition);
    		} catch(Exception e) {
    			Log.e(LOG_TAG, "Invalid convert to INT from: " + lObject);    			
    		}
    		// The dialog always opens with the primary account; picking another account later
    		// updates mAccount.
    		mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
    		if (mAccount != null) {
    			mPhoneNumber = _data.get(liPosition);
    			displayAccountChoose(mAccount);
    		} else {
    			// With no primary account the tap only posts a status bar message, and no dialog
    			// opens.
    			BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,  mMainAct.getString(R.string.tNoActiveAccount));
                StatusMessage statusMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
                mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMsg);
    		}
		} else if (aView.getId() == R.id.buddy_vcard_accounts_rlAccounts) {
			chooseAccount();
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llSms) {
		   sendSms(aView);
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llCall) {
		   callNumber();
		}
	}
	
	@Override
	public void onAccountChosen(String aAccountName) {
	    // The name comes from the account chooser dialog; an unknown name leaves the current
	    // account and dialog as they were.
	    Account lAccount =  mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(aAccountName);
	    if (lAccount != null) {
	        mAccount = lAccount;
	        mItem.getAccount().setText(mAccount.getAccountName());
	        mDialog.dismiss();
	        // The dialog is dismissed and shown again after the account label and the SMS row have
	        // been updated.
	        mDialog.show();
	
	        enableSms();
	    }
	}
	
	// builds the actual list of numbers
	private void redraw() {
		
		// Clearing first keeps repeated redraws, such as one per settings change, from adding rows
		// twice.
		mContainer.removeAllViews();
		
		for (VCard.PhoneNumberType tPhone : _data) {
			
			
			// A new row view is inflated for each number, because one view can be added to only
			// one parent.
			mSingleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
			mContactPhoneContainerLayout = (RelativeLayout)mSingleContainerItem.findViewById(R.id.buddy_vcard_item_llButton);
			
			// apply the foreground color to the buttons
			 if (mGuiVis != null && mGuiVis == EGuiVisibility.Enabled) {
				mContactPhoneContainerLayout.getBackground().setColorFilter(mForegroundColor, PorterDuff.Mode.SRC_ATOP);
			 }
			
			BuddyVCardItemWrapper lItem = new BuddyVCardItemWrapper(mSingleContainerItem);
			// indexOf returns the first equal entry, so the tag matches the loop position only
			// when no earlier entry compares equal.
			int liIndexPosition = _data.indexOf(tPhone);
			lItem.getType().setText(tPhone.type);
			lItem.getNumber().setText(tPhone.number);
			
			lItem.getRowButton().setTag(liIndexPosition);
			lItem.getRowButton().setOnClickListener(this);
			mContainer.addView(mSingleContainerItem);
		}
			
	}
	
	
    private void displayAccountChoose(Account aAccount) {
        ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

        // A new dialog is built on each row tap, and mItem is rebound to its views.
        mDialog = new Dialog(mMainAct);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.buddy_vcard_actions);
        
        mItem = new NumberActionsItemWrapper(mDialog);

        // set the actions on click methods
        mItem.getCaller().setOnClickListener(this);
        mItem.getAccountChooser().setOnClickListener(this);
        
        enableSms();
        
        mItem.getAccount().setText(aAccount.getAccountName());
        mItem.getCallNumber().setText("Call " + mPhoneNumber.number);
        mItem.getVideoNumber().setText("Video " + mPhoneNumber.number);
        mItem.getSmsNumber().setText("SMS " + mPhoneNumber.number);

        // don't show the active account chooser if there is only one active
        IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        // With zero or one active SIP account, the chooser icon is hidden, though it keeps its
        // layout space.
        if (lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1)
            mItem.getAccountChooserIcon().setVisibility(View.INVISIBLE);

        // With single touch to call on and no SMS option, the call starts at once and the dialog
        // is never shown.
        if (settings.getBool(ESetting.SingleTouchtoCall) && mItem.getSmsSender().getVisibility() == View.GONE) {
            callNumber();
        } else {
            mDialog.show();
        }
    }

    /**
     * Display choose account dialog
     */
    private void chooseAccount() {

        IAccountsUiCtrlActions lAccountUICtrl = mUIController.getAccountsUICBase().getUICtrlEvents();
        // The chooser opens only when at least two SIP accounts are active.
        if (lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1)
            Log.e(LOG_TAG, "There are less than two active accounts, no need to show chooser");
        else {
            AccountChooserDialog lAccountDialog = new AccountChooserDialog(mMainAct, lAccountUICtrl, null, this);
            lAccountDialog.show();
        }
    }

	/**
	 * Enables/disables the SMS functionality of the number actions dialog.
	 */
	private void enableSms() {
		// SMS is offered only when the account supports it and the global SMS setting is on.
		if (mAccount != null && mItem != null && mAccount.getIsSms() && mSettings.getBool(ESetting.Sms)) {
			mItem.getSmsSender().setVisibility(View.VISIBLE);
			mItem.getSmsSender().setPadding(20, 0, 0, 0);
			mItem.getSmsSender().setOnClickListener(this);

			mItem.getCaller().setPadding(20, 0, 0, 0);
		} else {
			mItem.getSmsSender().setVisibility(View.GONE);
			mItem.getCaller().setPadding(20, 0, 0, 0);
		}
	}
	
	/**
	 * Creates a chat session with remote buddy's SIP URI to send SMS.
	 */
	private void sendSms(View aView) {
		if (mAccount != null) {
			String lsAccountId = mAccount.getNickname();
			String lsRemoteAddress = mPhoneNumber.number;
			if (!lsRemoteAddress.contains("@")) {
				lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mAccount.getDomain());
			}
			
			ImSession lImSession = mUIController.getImUICBase().getUICtrlEvents().startImSession(lsAccountId, 
					lsRemoteAddress, ImSession.ESessionType.eSMS);
			lImSession.setNickname(mDisplayName);
			
			// The screen receives the new session and shows the conversation.
			mViewPersonScreen.onSendSmsClicked(aView, lImSession);
		}
		if (mDialog != null && mDialog.isShowing()) {
		    mDialog.dismiss();
		}
	}
	
	/**
	 * Handles call button press in the number actions dialog.
	 */
	private void callNumber() {
        // call returns false on failure, and the phone controller's last error is then posted to
        // the status bar.
        if (!mUIController.getPhoneUICBase().getUICtrlEvents().call(mPhoneNumber.number, mAccount.getNickname())) {
            BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
            mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
                    new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
        }
        if(mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) 
	{
		// Re-reads the color for any change in the group and rebuilds every row so the new filter
		// takes effect.
		mForegroundColor = ColorPickerPreference.convertToColorInt(mSettings.getStr(ESetting.PhoneForegroundColor));
		redraw();
	}
	
    private void applyColors()
    {
        mForegroundColor = ColorPickerPreference.convertToColorInt(mSettings.getStr(ESetting.PhoneForegroundColor));
        redraw();

    }
}
