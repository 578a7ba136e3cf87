/*
 * Renders a contact's phone numbers, plus an optional SIP address, as tappable rows inside a
 * supplied container, and runs an action dialog for the tapped number. assignData stores the list
 * and calls redraw, which inflates one row per entry and tags each row with its list index. A row
 * tap in onClick turns that index into mPhoneNumber, puts the primary account in mAccount and
 * opens the dialog through displayAccountChoose. The dialog's call, video, SMS and account-chooser
 * views send their clicks back to onClick, and each action reads the shared mPhoneNumber, mAccount
 * and mDisplayName. Picking another account arrives through onAccountChosen, which updates the
 * open dialog for that account.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.contacts.wrappers.NumberActionsItemWrapper;
import com.lanvino.voip.ui.contacts.wrappers.BuddyVCardItemWrapper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

/**
 * One instance is the click listener for both the number rows and the dialog built for the last
 * tapped row, so onClick tells them apart by view id.
 */
class ContactPhoneAdapter implements View.OnClickListener, IAccountChooserDialogCallback
{
	private final static String  LOG_TAG = "VCardPhoneAdapter";
	private MainAct mMainAct;
	private ViewGroup mContainer;
	private LayoutInflater mInflater;
	/**
	 * Entries in display order; a row's tag is its index into this list, so the list must not
	 * change between redraw and a tap.
	 */
	private ArrayList<PhoneNumber> _data;
	/**
	 * mDialog and mItem stay null until the first row tap; enableSms and enableVideo check mItem
	 * for that reason.
	 */
	private Dialog mDialog;
	private NumberActionsItemWrapper mItem;
	/**
	 * Account and number chosen by the last row tap, read later by the call, video and SMS
	 * actions.
	 */
	private Account mAccount;
	private PhoneNumber mPhoneNumber;
	private IViewSipPerson mViewPersonScreen;
	private String mDisplayName;
	
	public ContactPhoneAdapter(MainAct aMainAct, ViewGroup aContainer, IViewSipPerson aVCardScreen )
	{
		mMainAct = aMainAct;
		mContainer = aContainer;
		mViewPersonScreen = aVCardScreen;
		mInflater = (LayoutInflater)mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new ArrayList<PhoneNumber>();
	}
	
	/**
	 * _data refers to the caller's list, so the SIP address entry is appended to that same list.
	 * redraw then rebuilds every row.
	 */
	public void assignData( ArrayList<PhoneNumber> aData, String aSipAddress, String aDisplayName )
	{
		_data = aData;
		mDisplayName = aDisplayName;
		if( !TextUtils.isEmpty( aSipAddress) )
		{
			String lsSipExtensionString = mMainAct.getResources().getString(R.string.ce_contact_sip_address_label);
			
			PhoneNumber lPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, -888,aSipAddress, false, lsSipExtensionString, null );
			_data.add( lPhoneNumber );
		}
		redraw();
	}
	
	public void onClick( View aView )
	{
		if( aView.getId() == R.id.buddy_vcard_item_llButton ) 
		{
				Object lObject = aView.getTag();
				int liPosition = -1;
				try
				{
					// The tag was stored as an Integer in redraw, so its string form parses back
					// to the list index.
					liPosition = Integer.parseInt( lObject.toString() );
					mPhoneNumber = _data.get(liPosition);
				}
				catch( Exception e )
				{
					Log.e(LOG_TAG, "Invalid convert to INT from: "+ lObject);
				}
				
				// The primary account is the dialog's starting account; without one, no dialog
				// opens and a status bar message is posted.
				mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				
				if( mAccount != null )
				{
					mPhoneNumber = _data.get(liPosition);
					displayAccountChoose(mAccount);
				}
				else
				{
					BriaError error = new BriaError( BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString( R.string.tNoActiveAccount) );
					mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(error,StatusMessage.EStatusMsgCategory.OTHER_CATEGORY) );
				}
		}
		else if( aView.getId() == R.id.buddy_vcard_accounts_rlAccounts ) 
		{
			// Opens the account chooser; the picked account comes back through onAccountChosen.
			chooseAccount();
		}
		else if( aView.getId() == R.id.buddy_vcard_accounts_llSms ) 
		{
			sendSms(aView);
		}
		else if( aView.getId() == R.id.buddy_vcard_accounts_llCall ) 
		{
			callNumber();
		}
		else if( aView.getId() == R.id.buddy_vcard_accounts_llVideoCall )
		{
			videoCallNumber();
		}
	}

	/**
	 * Runs as the chooser callback. An unknown name leaves the current account and dialog as they
	 * are. Otherwise the account label changes and enableSms and enableVideo recheck the SMS and
	 * video rows for the new account.
	 */
	public void onAccountChosen(String aAccountName)
	{
		Account lAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(aAccountName);
		
		if( lAccount != null )
		{
			mAccount = lAccount;
			mItem.getAccount().setText(mAccount.getAccountName());
			mDialog.dismiss();
			mDialog.show();
			enableSms();
			enableVideo();
		}
	}
	public void redraw()
	{
		// Every row is rebuilt from scratch, so repeated calls do not stack duplicate rows.
		mContainer.removeAllViews();

		for ( PhoneNumber tPhone : _data )
		{
			LinearLayout singleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
			BuddyVCardItemWrapper lItem = new BuddyVCardItemWrapper( singleContainerItem);
			lItem.getRowButton().getBackground().setColorFilter( ColorHelper.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP );
			
			// indexOf gives the position that onClick later uses to look up this entry in _data.
			int liIndexPosition = _data.indexOf(tPhone);
            
            ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            
            String lsSubTypeString = null;
            
            // With this setting on, a phone number of subtype 5 gets the tFax2 label; every other
            // entry uses getSubTypeString.
            if (settings.genbandEnabled()) {
	            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && 
	        	    tPhone.getSubType() == 5) {
	        	    lsSubTypeString = mMainAct.getString(R.string.tFax2);
	            }
            }
            
            if (lsSubTypeString == null) {
            	lsSubTypeString = tPhone.getSubTypeString();
            }
            
            // A SIP address always shows its own label, replacing the label chosen above.
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress) {
            	  lsSubTypeString = tPhone.getSubtypeLabel();
            }

			boolean showUriDomain = mMainAct.getUIController().
										getSettingsUICBase().
										getUICtrlEvents().
										getBool(ESetting.ShowUriDomain);
			String lsPhoneNumber = tPhone.getNumber();
			
			if ( lsPhoneNumber != null )
            {    
				if (!showUriDomain) {
			            int liRemoveFrom = lsPhoneNumber.indexOf("@");	
					    if (liRemoveFrom > 0)
					        lsPhoneNumber = (String) lsPhoneNumber.subSequence(0, liRemoveFrom);
			    }
				else
				{
						int liRemoveFrom = lsPhoneNumber.indexOf(";");	
						if (liRemoveFrom > 0)
							lsPhoneNumber = (String) lsPhoneNumber.subSequence(0, liRemoveFrom);
				}
				lItem.getType().setText(lsSubTypeString);
				lItem.getNumber().setText(lsPhoneNumber);
		    }			
			
			lItem.getRowButton().setTag( liIndexPosition );
			lItem.getRowButton().setOnClickListener(this);						
			
			mContainer.addView(singleContainerItem);
		}
	}
	
	/**
	 * Builds a fresh dialog on each tap. mItem must be assigned before enableVideo and enableSms
	 * run, because both fill its rows from mAccount.
	 */
	private void displayAccountChoose(Account aAccount)
	{
		ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

		mDialog = new Dialog( mMainAct );
        mDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		mDialog.setContentView(R.layout.buddy_vcard_actions);
		mItem = new NumberActionsItemWrapper(mDialog);
		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);
		enableVideo();
		enableSms();
		
		mItem.getAccount().setText(aAccount.getAccountName() );
		// These labels use the raw stored number, not the cleaned-up text shown in the row.
		mItem.getCallNumber().setText("Call "  + mPhoneNumber.getNumber());
		mItem.getVideoNumber().setText("Video "  + mPhoneNumber.getNumber());
		mItem.getSmsNumber().setText("SMS "  + mPhoneNumber.getNumber());
		IAccountsUiCtrlActions lAccountUICtrl  = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		// With at most one active SIP account there is nothing to switch to, so the chooser icon
		// is hidden.
		if(lAccountUICtrl.getNumberActiveAccounts( EAccountType.Sip )<=1)
			mItem.getAccountChooserIcon().setVisibility(View.INVISIBLE);
		
		// With single-touch calling on and the SMS row hidden, the dialog is skipped. It places a
		// video call when the video row is visible and the account always offers video, or a voice
		// call when the video row is hidden. In any other case the dialog opens.
		if ( settings.getBool(ESetting.SingleTouchtoCall) &&  mItem.getSmsSender().getVisibility() == View.GONE)
		{
			if ( mItem.getVideoCaller().getVisibility() != View.GONE && mAccount.getBool(EAccSetting.AlwaysOfferVideo) )
				videoCallNumber();
			else if ( mItem.getVideoCaller().getVisibility() == View.GONE )
				callNumber();
			else
				mDialog.show();
		}
		else
			mDialog.show();
	}
	
	private void chooseAccount()
	{
		IAccountsUiCtrlActions lAccountUICtrl  = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		// The chooser only opens when there are at least two active SIP accounts.
		if(lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip)<=1)
		{
			Log.e(LOG_TAG, "There are less than two active accounts, no need to show chooser");
		}else
		{
			AccountChooserDialog lAccountDialog = new AccountChooserDialog(mMainAct, lAccountUICtrl, EAccountType.Sip, this);
			lAccountDialog.show();
		}
	}
	
    /**
     * The SMS row is visible only when the account supports SMS and the global Sms setting is on.
     * Its clicks then reach onClick's llSms branch.
     */
    private void enableSms() 
    {
            boolean enableSMS=false;
            ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            if(mAccount != null && mItem!=null)//just to be sure all is well.
            {
            	if (mAccount.getIsSms() && settings.getBool(ESetting.Sms))
                enableSMS = true;
            }
            if(enableSMS)
            {
                    mItem.getSmsSender().setVisibility(View.VISIBLE);
                    mItem.getSmsSender().setPadding(20, 0, 0, 0);
                    mItem.getSmsSender().setOnClickListener(this);
                    mItem.getCaller().setPadding(20, 0, 0, 0);

            }
            else
            {
                    mItem.getSmsSender().setVisibility(View.GONE);
                    mItem.getCaller().setPadding(20, 0, 0, 0);
            }
    }
    
    /**
     * The video row is visible when video is enabled for the account and AlwaysOfferVideo is off.
     */
    private void enableVideo() 
    {
    	boolean enableVideo=false;
    	IAccountsUiCtrlActions accountsCtrl  = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
    	if(mAccount != null && mItem!=null)//just to be sure all is well.
      {
           if ( accountsCtrl.isVideoEnabled(mAccount) && !mAccount.getBool(EAccSetting.AlwaysOfferVideo))
        	   enableVideo = true;
      }
      if(enableVideo)
      {
              mItem.getVideoCaller().setVisibility(View.VISIBLE);
              mItem.getVideoCaller().setPadding(20, 0, 0, 0);
              mItem.getVideoCaller().setOnClickListener(this);
              mItem.getCaller().setPadding(20, 0, 0, 0);

      }
      else
      {
              mItem.getVideoCaller().setVisibility(View.GONE);
              mItem.getCaller().setPadding(20, 0, 0, 0);
      }
    }
    
	private void sendSms( View aView )
	{
		if (mAccount != null)
		{
			String lsAccountId    = mAccount.getNickname();
	
			String lsRemoteAddress = mPhoneNumber.getNumber();
			if(!lsRemoteAddress.contains("@")){
		    	lsRemoteAddress = String.format( "%s@%s", lsRemoteAddress, mAccount.getDomain() );
		    }
			
			// The SMS session is keyed by the account nickname. The contact's display name is set
			// as the session nickname before the session goes to the person screen.
			ImSession lImSession =
				mMainAct.getUIController().getImUICBase().getUICtrlEvents().
					startImSession( lsAccountId, lsRemoteAddress, ImSession.ESessionType.eSMS);
			
			lImSession.setNickname(mDisplayName);
			
			mViewPersonScreen.onSendSmsClicked(aView, lImSession);
		}

		// The dialog is closed even when no account is set.
		if( mDialog != null )
			if( mDialog.isShowing() )
				mDialog.dismiss();
	}
	
	private void callNumber()
	{
		IUIController lUIController  = mMainAct.getUIController();		
				
		String number = mPhoneNumber.getNumber();
		// Numbers other than the softphone subtype are cleaned up through Validator before
		// dialing.
		if (mPhoneNumber.getSubType()!=ContactFullInfo.SOFTPHONE_SUBTYPE)
			 number = Validator.getSanitizedPhoneNumberWithDot(number);
		
		// If the call fails, the phone controller's last error is posted to the status bar. The
		// dialog closes either way.
		if( !lUIController.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getNickname(), mDisplayName ))
		{
			BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
			lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY) );
		}

		if( mDialog != null )
			if( mDialog.isShowing() )
				mDialog.dismiss();
	}
	
	private void videoCallNumber () {
		IUIController lUIController  = mMainAct.getUIController();
		
		// Unlike callNumber, the stored number goes to the video call as is.
		if( !lUIController.getPhoneUICBase().getUICtrlEvents().callVideo(mPhoneNumber.getNumber(), mAccount.getNickname(), mDisplayName ) )
		{
			BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
			lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY) );
		}

		if( mDialog != null )
			if( mDialog.isShowing() )
				mDialog.dismiss();
	}
}
