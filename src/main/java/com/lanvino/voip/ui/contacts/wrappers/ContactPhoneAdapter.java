/*
 * Fills a container with one tappable row per contact number and, on a tap, opens an actions
 * dialog (call, prefix call, video call, SMS, transfer) tied to an account, which starts as the
 * primary one. assignData stores the numbers and contact and calls redraw, which tags each row
 * button with its list index; onClick reads that index into mPhoneNumber before
 * displayAccountChooser builds the dialog. The tapped number, account, dialog and its view wrapper
 * sit in fields that the action methods read, so an action can only run after a row tap has set
 * them. Picking another account in AccountSelectDialog rebuilds the dialog, and any new status bar
 * message closes the wait dialog a call may have opened.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaError.EErrorType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * part of contact detail screen, displays database phone numbers
 */

public class ContactPhoneAdapter implements OnClickListener, IAccountSelectDialogObserver, INotificationsUiControllerObserver
{
	/**
	 * Row views are added here by redraw, which clears it first.
	 */
	private ViewGroup							mContainer;
	private ContactFullInfo						mContact;
	/**
	 * Entries shown as rows; a row's position in this list is its button tag, so the list must not
	 * change between redraw and a tap.
	 */
	private ArrayList<PhoneNumber>				_data;
	private MainActivity						mMainAct;
	/**
	 * Number of the last tapped row; every action method reads it.
	 */
	private PhoneNumber							mPhoneNumber;
	private LayoutInflater						mInflater;
	/**
	 * Actions dialog built by displayAccountChooser; a new one replaces it on each build.
	 */
	private Dialog								mDialog;
	private IDialogUiCtrlActions				mDialogUiCtrl;
	private String								mDisplayName;
	private IContactsUICtrlEvents				mContactCtrl;
	private ISettingsUiCtrlActions 				mSettingsUiCtrl;
	/**
	 * Set per contact in assignData; while false, no row shows the RCS call mark and the dialog
	 * keeps the call icons from its layout.
	 */
	private boolean								mRcsCapable =	false;

	/**
	 * Account the actions use: the primary account after a row tap, or the pick made in the
	 * account picker.
	 */
	private Account								mAccount;
	/**
	 * Views of the current actions dialog, read by the enable methods and by the single-touch
	 * check.
	 */
	private NumberActionsItemWrapper			mItem;
	private AccountSelectDialog					mAccountDialog;
	/**
	 * Tag under which the actions dialog is shown through the dialog controller.
	 */
	private static final String					CONTACT_MORE_DIALOG		= "contact_more_dialog";
	private static final String					LOG_TAG					= "ContactPhoneAdapter";

	private ContactDetailsScreen	mViewPersonScreen;
	
	/**
	 * Wait dialog shown after a call returns code 100 or 101; set back to null when its button or
	 * a new status message closes it.
	 */
	private AlertDialog mGBAlertDialog = null;
	
	/**
	 * Registers with the status bar observable. The owning screen detaches it when it is destroyed.
	 */
	public ContactPhoneAdapter(MainActivity mainAct, ViewGroup list, ContactDetailsScreen viewPersonScreen)
	{
		// Everything below goes through mainAct's UI controller, so mainAct must not be null.
		mMainAct = mainAct;
		mContainer = list;
		// The dialog, contacts and settings controllers are looked up once and kept for the
		// adapter's lifetime.
		mDialogUiCtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
		mContactCtrl = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		mViewPersonScreen = viewPersonScreen;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new ArrayList<PhoneNumber>();
		mContact = null;
		mMainAct.getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
	}

	/**
	 * Replaces the shown numbers with the given list, optionally appends a SIP address entry, then
	 * redraws. The list is kept by reference, so the appended entry lands in the caller's list.
	 */
	public void assignData(ArrayList<PhoneNumber> data, String incomingSip, String displayName, ContactFullInfo contact)
	{
		_data = data;
		mDisplayName = displayName;
		mContact = contact;
		// With a null contact no RCS lookup is made and the flag stays false.
		mRcsCapable =  mContact != null? mContactCtrl.isContactRcsCapable(mContact.getId()) : false;
		// assign incoming SIP
		if (!TextUtils.isEmpty(incomingSip))
		{
			// Null or empty incomingSip adds nothing; otherwise the entry is labelled with the SIP
			// address label string.
			String sipType = mMainAct.getResources().getString(R.string.ce_contact_sip_address_label);
			// Built with type eSipAddress, so redraw shows its subtype label and callNumber passes
			// it through unsanitized.
			PhoneNumber pn = new PhoneNumber(EPhoneNumberType.eSipAddress, -888, incomingSip, false, sipType, null); 
			_data.add(pn);
		}
		redraw();
	}
	
	/**
	 * Rebuilds every row from _data; because the container is cleared first, calling it again
	 * never stacks rows, and an empty list leaves the container empty.
	 */
	public void redraw()
	{
		// remove all views
		mContainer.removeAllViews();

		for (PhoneNumber item : _data)
		{
			// create view
			LinearLayout row = (LinearLayout)mInflater.inflate(com.solmetro.gd.R.layout.buddy_vcard_item, null);
			BuddyVCardItemWrapper wrap = new BuddyVCardItemWrapper(row);
			int i = _data.indexOf(item);
			String itemPrefix = item.getSubTypeString();
			// SIP entries show their subtype label instead of the subtype string.
			if (item.getMainType() == EPhoneNumberType.eSipAddress)
			{
				itemPrefix = item.getSubtypeLabel();
			}
				
			boolean isDiscovery = item.getMainType() == EPhoneNumberType.eDiscovery;
			// domain is shown only when configured or for discovered numbers
			String phoneNumber = item.getNumber(mSettingsUiCtrl.getBool(ESetting.ShowUriDomain) || isDiscovery);
			// When the number is null the row keeps the type and number text from the inflated
			// layout.
			if (phoneNumber != null)
			{
				wrap.getType().setText(itemPrefix);
				wrap.getNumber().setText(phoneNumber);
			}

			// The index stored here is read back by onClick to find the tapped entry.
			wrap.getRowButton().setTag(i);
			wrap.getRowButton().setOnClickListener(this);

			Collection<ColoringData> mapping = new ArrayList<ColoringData>();
			
			// The RCS mark needs both a capable contact and a number that reports voice or video
			// capability.
			if (mRcsCapable && (mContactCtrl.checkRcsCapability(phoneNumber, ERcsCapability.IPVoiceCall) || 
					mContactCtrl.checkRcsCapability(phoneNumber, ERcsCapability.IPVideoCall)))
				wrap.getRCSCall().setVisibility(View.VISIBLE);
			else 
				wrap.getRCSCall().setVisibility(View.GONE);
			// The first entry colors the whole row with the brand default; the second tints only
			// the type label.
			mapping.add(new ColoringData(ColoringHelper.THIS_LAYOUT, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));
			ColoringHelper.colorViews(row, mapping);
			
			mContainer.addView(row);
		}
	}

	/**
	 * Closes the account picker and the actions dialog if they were ever created; does nothing
	 * when neither exists.
	 */
	public void dismiss()
	{
		if (mAccountDialog != null)
			mAccountDialog.dismiss();
		if (mDialog != null)
			mDialogUiCtrl.dismiss(mDialog);
	}


	/**
	 * The owning screen already detaches this adapter when it is destroyed; detaching again here
	 * does nothing.
	 */
	@Override
	protected void finalize ()
	{
		if (mMainAct != null)
			mMainAct.getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onAccountSelected(AccountSelectDialog accSelectDlg, Account account)
	{
		// A null account only clears the field and leaves the picker open.
		mAccount = account;

		if (mAccount != null)
		{
			// The picker and the old actions dialog are closed before a new dialog is built for
			// the picked account.
			accSelectDlg.dismiss();
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
			displayAccountChooser(mAccount);
		}
	}

	/**
	 * Status bar callbacks this adapter takes no action on; only onNewStatusMessage matters here.
	 */
	public void onBarStatusIconChanged(int icon)
	{
	}

	public void onBarStatusMessageChanged(String status)
	{
	}

	public void onBarStatusPresenceChanged(String presence)
	{
	}

	@Override
	public void onClick(View v)
	{
		// One listener serves the row buttons and every dialog item, told apart by view id.
		if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_item_llButton)
		{
			Object tag = v.getTag();

			try
			{
				// If the tag cannot be parsed the error is logged and mPhoneNumber keeps its
				// earlier value.
				Integer idx = Integer.parseInt(tag.toString());
				mPhoneNumber = _data.get(idx);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Invalid convert to INT from: " + tag);
			}

			// Each row tap resets the account to the primary one, dropping an earlier pick.
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (mAccount!=null)
			{
				displayAccountChooser(mAccount);
			}
			else
			{
				// With no primary account, a status bar message reports it and no dialog opens.
				BriaError genericError = new BriaError(EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(genericError, EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_rlAccounts)
		{
			// The account header in the dialog opens the picker.
			chooseAccount();
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_llSms)
		{
			sendSms();
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_llCall)
		{
			// Plain and prefix calls share callNumber; the flag picks the controller method.
			callNumber(false);
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_llVideoCall)
		{
			videoCallNumber();
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_llTransfer)
		{
			transferCall();
		}
		else if (v.getId() == com.solmetro.gd.R.id.buddy_vcard_accounts_llPrefixCall)
		{
			callNumber(true);
		}
	}

	@Override
	public void onNewStatusMessage(StatusMessage msg)
	{
		// any new status message closes the pending call-in-progress dialog
		try
		{
			// Only a visible wait dialog is closed; exceptions from the dismiss are swallowed.
			if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
			{
				mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		}
		catch (Exception ex)
		{}
	}

	public void refreshState()
	{
		// Looks the account up again by nickname, so that changed account settings show up in the
		// next dialog build.
		if (mAccount != null)
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(mAccount.getStr(EAccSetting.Nickname));
	}

	public void refreshAccountChooserDialog()
	{
		// Rebuilds only a visible dialog, so action visibility matches the current account and
		// call state.
		if (mDialog != null && mDialog.isShowing())
		{
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
			displayAccountChooser(mAccount);
		}
	}

	/**
	 * Each divider copies its action's visibility, so a hidden action leaves no stray divider.
	 */
	private void adaptDividerVisibilities(NumberActionsItemWrapper item)
	{
		item.getDividerCall().setVisibility(item.getCaller().getVisibility());
		item.getDividerPrefixCall().setVisibility(item.getPrefixCaller().getVisibility());
		item.getDividerVideo().setVisibility(item.getVideoCaller().getVisibility());
		item.getDividerSms().setVisibility(item.getSmsSender().getVisibility());
		item.getDividerTransfer().setVisibility(item.getTransfer().getVisibility());
	}

	/**
	 * Needs mPhoneNumber and mAccount set, which a row tap or account pick does first.
	 */
	private void callNumber(boolean prefixCall)
	{
		IUIController ui = mMainAct.getUIController();
		
		String buddyNumber = mPhoneNumber.getNumber();
		// Only plain numbers are sanitized; softphone, SIP, IM and discovered addresses are dialed
		// as stored.
		if (!(mPhoneNumber.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eImCustom
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery))
		{
			buddyNumber = Validator.getSanitizedPhoneNumber(buddyNumber);
		}

		// For LDAP contacts the contact type is recorded for the number in the log controller
		// before dialing.
		if (mContact != null && mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP)
			mMainAct.getUIController().getLogUICBase().getUICtrlEvents().addContactTypeForNumber(buddyNumber, mContact.getType());
        
		boolean ok;
		if(prefixCall)
			ok = ui.getPhoneUICBase().getUICtrlEvents().prefixCall(buddyNumber, mAccount.getStr(EAccSetting.Nickname), mDisplayName);
		else
			ok = ui.getPhoneUICBase().getUICtrlEvents().call(buddyNumber, mAccount.getStr(EAccSetting.Nickname), mDisplayName);
		// On failure the phone controller's last error is sent to the status bar.
		if (!ok)
		{
			BriaError e = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
			ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, EStatusMsgCategory.OTHER_CATEGORY));
		}
		else
		{
			// After a successful call, code 100 or 101 opens the wait dialog; any other code does
			// nothing more.
			int genbandReturnCode = ui.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode();
			
			switch(genbandReturnCode)
			{
				case 100:
				case 101:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
				    	builder.setMessage(R.string.tCallInProgressWait)
				    		   .setCancelable(true)
				    		   .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										mGBAlertDialog = null;
									}
								});
				    	
				    	// A wait dialog still showing is closed first, so only one is shown at a
				    	// time.
				    	if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
				    	{
				    		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				    	}
				    	
				    	mGBAlertDialog = builder.create();
				    	mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
					}
					break;
					
				default:
					break;
			}
		}
		// The actions dialog closes whether or not the call succeeded; when reached through the
		// single-touch bypass the dialog was never shown, so nothing is closed.
		if (mDialog != null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

	private void chooseAccount()
	{
		IAccountsUiCtrlActions accountsUiCtrlActions = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		// With zero or one active SIP account there is nothing to choose, so only a log line is
		// written.
		int accNum = accountsUiCtrlActions.getNumberActiveAccounts(EAccountType.Sip);

		if(accNum <= 1 )
		{
			Log.d(LOG_TAG, "There are less than two active accounts, no need to show chooser");
		}
		else
		{
			// The current account is passed in as the preselection; the pick comes back through
			// onAccountSelected.
			mAccountDialog = new AccountSelectDialog(mMainAct, accountsUiCtrlActions.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, mAccount, this);
			mAccountDialog.show();
		}

	}

	/**
	 * Builds a fresh actions dialog for acc. acc drives the RCS checks and account text, while the
	 * enable methods read mAccount, which every caller sets to acc first.
	 */
	private void displayAccountChooser(Account acc)
	{

		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(com.solmetro.gd.R.layout.buddy_vcard_actions);

		// mItem must be replaced before the enable methods run, since they set visibility on it.
		mItem = new NumberActionsItemWrapper(mDialog);
		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);
		
		boolean isVoiceRcsCapable = false; 
		boolean isVideoRcsCapable = false; 
		
		// Without RCS capability the icons stay as the layout defines them.
		if(mRcsCapable)
		{
			if (mContactCtrl.checkRcsCapability(mPhoneNumber.getNumber(), acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVoiceCall))
			{
				mItem.getCallIcon().setImageResource(com.solmetro.gd.R.drawable.rcs_cap_call);
				isVoiceRcsCapable = true;
			}
			else
				mItem.getCallIcon().setImageResource(com.solmetro.gd.R.drawable.ic_dialog_call);
			
			if (mContactCtrl.checkRcsCapability(mPhoneNumber.getNumber(), acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVideoCall))
			{
				mItem.getCallVideoIcon().setImageResource(com.solmetro.gd.R.drawable.rcs_cap_videocall);
				isVideoRcsCapable = true;
			}
			else
				mItem.getCallVideoIcon().setImageResource(com.solmetro.gd.R.drawable.ic_dialog_video);
		}
		
		// These set the visibility that the single-touch check and the divider step read further
		// down.
		enablePrefixCall();
		enableVideo();
		enableSms();
		enableTransfer();

		mItem.getAccount().setText(acc.getStr(EAccSetting.AccountName));
		String address = mPhoneNumber.getNumber();
		
		boolean isShowUriDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
		boolean isDiscovery = mPhoneNumber.getMainType() == EPhoneNumberType.eDiscovery;
		
		// For "5551234@host;user=phone" everything from the first ';' is cut, giving
		// "5551234@host".
		if(address.contains("user=phone")) 
		{
			address = address.substring(0, address.indexOf(";"));
		}
		
		// Unless the domain setting is on or the entry is discovered, the text from '@' is cut
		// too, so the example becomes "5551234".
		if(!isShowUriDomain && !(isDiscovery) && address.contains("@"))
		{
			address = address.substring(0, address.indexOf("@"));
		}
		
		mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber) + " " + address);
		mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall) + " " + address);
		mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber) + " " + address);
		mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber) + " " + address);
		mItem.getTransferNumber().setText(LocalString.getStr(R.string.tTransferNumber) + " " + address);
		// The chooser arrow is hidden when at most one SIP account is active, matching
		// chooseAccount, which then shows no picker.
		if (mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip) <= 1)
			mItem.getAccountChooserIcon().setVisibility(View.GONE);

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_tvAccount, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		// RCS icons keep their own colors; only the default call icons are tinted.
		if (!isVoiceRcsCapable)
		{
			mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
			mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		}
		if (!isVideoRcsCapable)
			mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));			
		mapping.add(new ColoringData(com.solmetro.gd.R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
			
	    // Coloring and fonts are applied under the window content view, so they reach every view
	    // of the dialog.
	    ViewGroup container = (ViewGroup) mDialog.findViewById(android.R.id.content);
	    ColoringHelper.colorViews(container, mapping);
		Utils.applyFontsToAllChildViews(container, false);
		
		TextView account = (TextView)container.findViewById(com.solmetro.gd.R.id.buddy_vcard_accounts_tvAccount);
		Utils.applyFontToTextView(account, true);
		boolean showDialog = true;

		/*	Bypass the actions dialog in case
			- User prefers single touch call, and
			- SMS, transfer and prefix call actions are not available, and
			- either video is offered and Always Offer Video is set,
			  or video is not offered and only one SIP account is active
		*/
		if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) 
				&& (mItem.getSmsSender().getVisibility() == View.GONE)
				&& (mItem.getTransfer().getVisibility() == View.GONE)
				&& !mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().prefixCallingEnabled())
		{
			if ((mItem.getVideoCaller().getVisibility() != View.GONE) &&
				(mAccount.getBool(EAccSetting.AlwaysOfferVideo) == true))
			{
				showDialog = false;
				videoCallNumber();
			}
			else
			{
				// With video hidden and exactly one active SIP account, a plain call is placed at
				// once and the dialog is never shown.
				if ((mItem.getVideoCaller().getVisibility() == View.GONE) &&
					(mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip) == 1))
				{
					showDialog = false;
					callNumber(false);
				}
			}
		}
		
		// The dialog is shown only when no direct call was made above.
		if (showDialog)
		{
			// Hide / Show appropriate dividers between buttons list items, then display the dialog itself
			adaptDividerVisibilities(mItem);
			mDialogUiCtrl.show(mDialog, CONTACT_MORE_DIALOG);
		}
	}

	private void enablePrefixCall()
	{
		ISettingsUiCtrlActions settUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Hidden without an account, without a dialog or when prefix calling is off; otherwise
		// shown and wired to onClick.
		if (mAccount == null || mItem == null || !settUiCtrl.prefixCallingEnabled())
		{
			mItem.getPrefixCaller().setVisibility(View.GONE);
		}
		else
		{
			mItem.getPrefixCaller().setVisibility(View.VISIBLE);
			mItem.getPrefixCaller().setOnClickListener(this);
		}
	}

	private void enableSms()
	{
		ISettingsUiCtrlActions settUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// SMS needs the account's IsSMS flag and the global Sms setting both on.
		if (mAccount == null || mItem == null || !mAccount.getBool(EAccSetting.IsSMS) || !settUiCtrl.getBool(ESetting.Sms))
		{
			if (mItem != null)
				mItem.getSmsSender().setVisibility(View.GONE);
		}
		else
		{
			mItem.getSmsSender().setVisibility(View.VISIBLE);
			mItem.getSmsSender().setOnClickListener(this);
		}
	}

	private void enableTransfer()
	{
		ISettingsUiCtrlActions settUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

		// Transfer is off when the vendor mode is on and either the global setting or the primary
		// account's setting (not mAccount's) disables it, or when the CallControlTransfer GUI key
		// is hidden.
		boolean isDisabled = (settUiCtrl.genbandEnabled() && 
					(settUiCtrl.getBool(ESetting.GenbandDisableCallTransfer)
					|| Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer))) ||
					settUiCtrl.getGuiVisibility(settUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;

		IPhoneUIEvents phoneCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		EPhoneState phoneState = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();

		// Transfer is offered only with exactly one call and the phone in the in-call state.
		if (mAccount == null || mItem == null || phoneCtrl.getCallCount() != 1 || phoneState != EPhoneState.eInCall || isDisabled)
		{
			if (mItem != null)
				mItem.getTransfer().setVisibility(View.GONE);
		}
		else
		{
			// Only active call associated with same account can be transfered 
			CallData callData = phoneCtrl.getCallListCopy().get(0);
			// The call's account nickname must equal the chosen account's nickname; otherwise the
			// item stays hidden.
			if (callData.getAccountNickname().equals(mAccount.getStr(EAccSetting.Nickname)))
			{
				mItem.getTransfer().setVisibility(View.VISIBLE);
				mItem.getTransfer().setOnClickListener(this);
			}
			else
				mItem.getTransfer().setVisibility(View.GONE);
		}
	}

	private void enableVideo()
	{
		IAccountsUiCtrlActions accUiCtrlEvents = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();

		// The video item is hidden when video is off for the account or AlwaysOfferVideo is set.
		if (mAccount == null || mItem == null || !accUiCtrlEvents.isVideoEnabled(mAccount)
				|| mAccount.getBool(EAccSetting.AlwaysOfferVideo))
		{
			if (mItem != null)
				mItem.getVideoCaller().setVisibility(View.GONE);
		}
		else
		{
			mItem.getVideoCaller().setVisibility(View.VISIBLE);
			mItem.getVideoCaller().setOnClickListener(this);
		}
	}

	private void sendSms()
	{
		// Without a registered account a short toast is shown instead of opening a session.
		if (mAccount != null && mAccount.isRegistered())
		{
			String accountName = mAccount.getStr(EAccSetting.Nickname);
			
			String buddyNumber = mPhoneNumber.getNumber();
			// As in displayAccountChooser, the text from the first ';' is dropped when
			// "user=phone" is present.
			if(buddyNumber.contains("user=phone")) 
			{
				buddyNumber = buddyNumber.substring(0, buddyNumber.indexOf(";"));
			}

			// sanitize only plain phone numbers, not SIP or IM addresses
			if (!(mPhoneNumber.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE
					|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress
					|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eImCustom))
			{
				buddyNumber = Validator.getSanitizedPhoneNumber(buddyNumber);
			}

			// A bare number gets the account domain appended: "5551234" with domain D becomes
			// "5551234@D".
			if (!buddyNumber.contains("@"))
			{
				buddyNumber = String.format("%s@%s", buddyNumber, mAccount.getStr(EAccSetting.Domain));
			}
			// The new SMS session carries the contact's display name and is handed to the details
			// screen to open.
			ImSession session = mMainAct.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountName, buddyNumber, ESessionType.eSMS);
			session.setNickname(mDisplayName);
			mViewPersonScreen.onSendSmsClicked(session);
		}
		else
		{
			CustomToast.makeCustText(mMainAct, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
		}
		if (mDialog != null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}
	
	private void transferCall()
	{
		IPhoneUIEvents phoneCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		// With no account the transfer is made with a blank account name.
		String accountName = (mAccount != null) ? mAccount.getStr(EAccSetting.Nickname).trim() : "";
		// With no call or several calls no transfer is attempted and only the dialog closes.
		if (phoneCtrl.getCallCount() == 1)
		{
			CallData activeCall = phoneCtrl.getCallListCopy().get(0);
			// The stored number is passed as the transfer target without sanitizing.
			if (activeCall.isTransferPossible())
				phoneCtrl.transfer(activeCall.getCallId(), mPhoneNumber.getNumber(), accountName, false);
			else
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
						new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), EStatusMsgCategory.PHONE_CATEGORY,
								StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
		}
		if (mDialog != null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

	/**
	 * Sanitizes like callNumber but only reports failure; no wait dialog follows a video call.
	 */
	private void videoCallNumber()
	{
		IUIController ui = mMainAct.getUIController();
		
		String buddyNumber = mPhoneNumber.getNumber();
		if (!(mPhoneNumber.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eImCustom
				|| mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery))
		{
			buddyNumber = Validator.getSanitizedPhoneNumber(buddyNumber);
		}
		boolean ok = ui.getPhoneUICBase().getUICtrlEvents().callVideo(buddyNumber, mAccount.getStr(EAccSetting.Nickname), mDisplayName);
		if (!ok)
		{
			BriaError e = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
			ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, EStatusMsgCategory.OTHER_CATEGORY));
		}
		if (mDialog != null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

}
