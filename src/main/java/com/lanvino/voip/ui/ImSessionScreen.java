/*
 * Shows the list of ongoing messaging sessions inside the IM tab and lets the user start a new
 * session, switch between IM and SMS mode, or open the status change screen. The constructor
 * inflates the layout once, registers this screen as an observer of the IM UI controller, and
 * routes the header and mode buttons to onClick. The observer callbacks then either reload the
 * adapter from mImUICont.getAllSessions() or refresh the header and the tab badge. A new session
 * starts in onClick, goes through activateBuddySelector, and is created in addNewSession; the
 * session is stored with EImScreen.eImSessionScreen.setParam before the next screen is shown.
 * onDestroyUI detaches the observer that the constructor attached.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;

import java.util.ArrayList;

/**
 * @description Wrapper class for the screen listing ongoing messaging sessions.
 */
class ImSessionScreen extends BaseImScreen implements View.OnClickListener, IImUICtrlObserver {
	
	private static final String TAG = "ImScreen";
	
	private ImSessionListAdapter mAdapter;
	private ViewGroup mInflatedView;
	private ListView mListView;
	private Button mSwitchToSMS;
	private Button mSwitchToIM;
	private ImSessionScreenHeaderWrapper mHeader;
	/**
	 * Field initializers run after super(aImTab) returns and before the constructor body, so every
	 * statement in the constructor can use this context for inflating and toasts.
	 */
	private Context mContext =  mImTab.getMainAct(); 
	
	public ImSessionScreen(ImTab aImTab) {
		super(aImTab);
		
		// Attached before any view exists, so a callback can arrive while the constructor is still
		// running; onDestroyUI is the only place that detaches it.
		mUIController.getImUICBase().getObservable().attachObserver(this);
		mAdapter = new ImSessionListAdapter(mImTab);
		
		mInflatedView = (ViewGroup) View.inflate(mContext, R.layout.im_session_screen, null);
		
		mListView = (ListView) mInflatedView.findViewById(R.id.im_session_screen_lvSessionList);
		
		mSwitchToSMS = (Button) mInflatedView.findViewById(R.id.im_session_screen_b_switch_to_sms);
		mSwitchToIM = (Button) mInflatedView.findViewById(R.id.im_session_screen_b_switch_to_im);
		
		mSwitchToSMS.setOnClickListener(this);
		mSwitchToIM.setOnClickListener(this);
		
		// An unexpected type is only logged; it still reaches the next call as false, so the IM
		// button is drawn as the selected one.
		final ESessionType sessionType = mImUICont.getSessionType();
    	if(sessionType != ESessionType.eIM && sessionType != ESessionType.eSMS )
    		Log.e(TAG, "ESessionType is not set properly");
    	
		_updateSwitchToImAndSmsButtons(sessionType == ESessionType.eSMS);

		// Must come after inflation, because the wrapper looks up every header view lazily inside
		// mInflatedView.
		mHeader = new ImSessionScreenHeaderWrapper(mInflatedView);
		mHeader.getPresenceStatus().setOnClickListener(this);
		mHeader.getNewImSession().setOnClickListener(this);
		mHeader.getPersonalName().setOnClickListener(this);
		mHeader.getPersonalStatus().setOnClickListener(this);		
		
		// The adapter serves as data source, item click handler and context menu provider, so row
		// behaviour lives in ImSessionListAdapter.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);		

		// Needs both mHeader and mListView, so it has to stay after they are assigned.
		_applyColors();		
	}
	

	// IImUICtrlObserver
	
	public void onPresenceUpdate(Presence aPresence) {
		// The same presence drives the own-status header and the notification shown on the tab.
		setSessionScreenHeader(aPresence);
		mImTab.updateNotificationInTabOverlay(aPresence);
	}

	public void onRemotePartyPresenceUpdate(Presence aPresence) {
		try{
			// Reloads the full session list so that rows show the remote party's new presence; any
			// failure is logged and the old list stays on screen.
			mAdapter.assignData(mImUICont.getAllSessions());
			mAdapter.notifyDataSetInvalidated();
		}
		catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void onMessageQueued(InstantMessage aMessage, String aResult) {
	}

	public void onMessageDeliveryFailed(InstantMessage aMessage) {
		Log.e(TAG, "onMessageDeliveryFailed " + aMessage.getErrorType());
		// Two error types get their own toast text, and any other type falls back to the generic
		// delivery failed message.
		if (aMessage.getErrorType() == EImErrorType.eNotFound)
			CustomToast.makeText(mContext, R.string.tMessageDeliveryNotFound, Toast.LENGTH_SHORT).show();
		else if (aMessage.getErrorType() == EImErrorType.eNotImplemented)
			CustomToast.makeText(mContext, R.string.tMessageDeliveryNotImplemented, Toast.LENGTH_SHORT).show();
		else
			CustomToast.makeText(mContext, R.string.tMessageDeliveryFailed, Toast.LENGTH_SHORT).show();
	}

	public void onUserTyping(ImSession aImSession) {
 
	}

	public void onMessageReceived(InstantMessage aMessage) {
		// The data is not reassigned, only redrawn, and the list scrolls back to the first row.
		mAdapter.notifyDataSetInvalidated();
		mListView.setSelection(0);	
	}

	public void onImSessionListChanged() {
		try{
			// Same reload as for remote presence changes: the list is replaced wholesale, not
			// patched.
			mAdapter.assignData(mImUICont.getAllSessions());
			mAdapter.notifyDataSetInvalidated();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages) {
		mImTab.updateNotificationInTabOverlay(aNumberOfUnreadMessages);
	}

	public void onError(EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject) {
	}

	public void onImUIShutdown(){}

	@Override
	public void onMUCRoomActivated(ImSession aImSession) {
	}

	@Override
	public void onImSyncLoadingComplete() {
	}
	
	public void onAccountChangedDeletedOrAdded() {
		// Only redraws existing rows; the session list itself is not fetched again.
		mAdapter.notifyDataSetInvalidated();
	}


	// BaseImScreen
  
	protected void showScreen() {
		// Runs on every display, so the header always reflects the current presence before the
		// view is attached to the tab frame.
		setSessionScreenHeader(Controllers.get().presence.getPresence());
		
		mAdapter.assignData(mImUICont.getAllSessions());
		mImTab.getFrameLayout().addView(mInflatedView);
		mAdapter.notifyDataSetInvalidated();
	}
	

	protected EImScreen getScreenType() {
		return EImScreen.eImSessionScreen;
	}

	public void onDestroyUI() {
		Log.d(TAG, "onDestroyUI() - ImSessionScreen");
		mAdapter = null;
		mUIController.getImUICBase().getObservable().detachObserver(this);
	}

	
	public void onClick(View v) {
		Log.d(TAG, "OnClick clicked !!!!");
		
		// Every exit of this branch either opens the buddy selector or shows one toast; the SMS
		// wording is the default and is overwritten by the IM checks.
		if (v.getId() == R.id.im_session_screen_ibNewSession) {
			Log.d(TAG, "Create new IM Session !");

			final ESessionType lSessionType = mImUICont.getSessionType();
			int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
			boolean lbShowSelector = true;
			// Stays null unless the IM, non-Genband path fills it, so activateBuddySelector can
			// receive null.
			ArrayList<IBuddy> lListOfBuddies = null;

			if (lSessionType == ESessionType.eIM) {
				// get all active accounts of supported account types for messaging
				int liIMAccountsNumber = mAccountsCtrl.getActiveAccounts(EAccountType.Xmpp).size();
				// for each sip account check in settings if it should support IM or not				
				for(Account tAccount : mAccountsCtrl.getActiveAccounts(EAccountType.Sip)){
					// XMPP accounts all count, while SIP accounts count only when IM presence is
					// enabled; for example, 1 XMPP plus 2 SIP accounts of which one has IM
					// presence gives 2.
					if (tAccount.getIsIMPresence()) {
						liIMAccountsNumber++;
					}
				}
				
				if (liIMAccountsNumber > 0) {
					final boolean isGenband = mSettingsUICont.genbandEnabled();
					
					if (isGenband) {
						try {
							// On Genband the contact count comes from the Genband contact
							// controller instead of the buddy list; 0 contacts suppresses the
							// selector.
							int liNumberOfContacts = 
									mUIController.getGenbandContactUICBase().getUICtrlEvents().getListSize(true);
							if (liNumberOfContacts == 0) {
								liToastMessageId = R.string.tNoBuddiesToast;
								lbShowSelector = false;							
							}	
						}  catch (GenbandException e) {
							// The exception text is shown to the user and the click is abandoned
							// without any further toast.
							CustomToast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
							Log.e(TAG, "", e);
							return;
						}

					} else {		
						//check if contacts exists with points of presences
						lListOfBuddies = new ArrayList<IBuddy>(mBuddyEvents.getListOfBuddies());
						// An empty buddy list means there is nobody to pick, so the IM no-buddies
						// toast replaces the selector.
						if (lListOfBuddies.size() == 0) {
							lbShowSelector = false;
							liToastMessageId = R.string.tNoBuddiesToast;
						}
					}
				} else {
					lbShowSelector = false;
					liToastMessageId = R.string.tNoBuddiesToastAccountsIM;
				}			
				
			}else{
				//check if SMS is on and if there are any sms accounts
				boolean lbUseSMS = mSettingsUICont.getBool(ESetting.Sms);
				boolean lbAccountSMSExists = false;
				//checking if there are any SMS accounts
				for(Account tAccount : mAccountsCtrl.getActiveAccounts(EAccountType.Sip)){
					// The OR accumulates across all active SIP accounts, so a single SMS-capable
					// account is enough.
					lbAccountSMSExists |= tAccount.getIsSms();
				}
				// SMS needs both the global setting and at least one SMS-capable account; if
				// either is missing the selector is skipped.
				if(!lbUseSMS || !lbAccountSMSExists){
					lbShowSelector = false;
					liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
				}				
			}
			
			if (lbShowSelector) {
				activateBuddySelector(lListOfBuddies);
			} else {
				CustomToast.makeText(mContext, liToastMessageId, Toast.LENGTH_SHORT).show();
				return;
			}
		} else if ((v.getId() == R.id.im_session_screen_ibPresenceStatus) || (v.getId() == R.id.im_session_screen_tvPersonalName)
					|| (v.getId() == R.id.im_session_screen_tvPersonalStatus)) {
			// The status screen also edits the note, so it is still opened when only one of the
			// two features is disabled.
			final boolean lbDisableStatusChange = mSettingsUICont.getBool(ESetting.FeatureDisableStatusChange);
			final boolean lbDisableStatusNoteChange = mSettingsUICont.getBool(ESetting.FeatureDisableMyStatusNote);
			

			if (lbDisableStatusChange && lbDisableStatusNoteChange) { 
				Log.d(TAG, "Both Status and CustomNote change are disabled, so no EImScreen.eImStatusChangeScreen screen!");
			} else {
				Log.d(TAG, "Change presence status dialog!");
				mImTab.showImScreen(EImScreen.eImStatusChangeScreen);	
			}
		}
		else if (v.getId() == R.id.im_session_screen_b_switch_to_sms) {
			// The buttons are restyled before the controller learns the new type; the session list
			// is not reloaded here.
			_updateSwitchToImAndSmsButtons(true);
			mImUICont.setSessionType(ESessionType.eSMS);
		}
		else if (v.getId() == R.id.im_session_screen_b_switch_to_im) {
			_updateSwitchToImAndSmsButtons(false);
			mImUICont.setSessionType(ESessionType.eIM);
		}
	}

	/**
	 * Builds a recipient adapter from the given items, or from null on the Genband and SMS paths,
	 * and treats every row as a Presence. In SMS mode with exactly one row, the session opens
	 * straight away; otherwise a dialog lets the user pick.
	 */
	private void activateBuddySelector(final ArrayList<IBuddy> aItems) {
		final BuddyListAdapter lAdapter = new BuddyListAdapter(mImTab.getMainAct(), 
				aItems, mSettingsUICont.getBool(ESetting.Sms));
		
		//keeping track of choosing-window-title for consistency
		int liDialogTitleId = R.string.tChooseBuddyRecipient;
		boolean lbShowBuddyDialog = true;
		final ESessionType lSessionType = mImUICont.getSessionType();
		//we are in sms mode
		if (lSessionType == ESessionType.eSMS) {
			liDialogTitleId = R.string.tChooseAccountRecipient;
			//if it's only one account with sms support - force it as default
			if (lAdapter.getCount() == 1) {
				final Presence lPresence = (Presence)lAdapter.getItem(0);
				// This path passes the presence's account id as the account argument, while the
				// dialog path passes the account nickname.
				ImSession loImSession = addNewSession(lPresence.getAccountId(), lPresence.getAddress());
				loImSession.setPresence(lPresence);
				// The new session travels to the next screen as a parameter on the enum constant,
				// so it must be set before showImScreen.
				EImScreen.eImSessionScreen.setParam(loImSession);
				mImTab.showImScreen(EImScreen.eImSmsScreen);
				//no dialog is requested because we selected the only account there is with sms support
				lbShowBuddyDialog = false;
			}
		}
		
		if(lbShowBuddyDialog){
			// The dialog is created per call and has no reference outside this method; its click
			// listener dismisses it.
			final Dialog lDialog = new Dialog(mContext);
			lDialog.setContentView(R.layout.im_buddy_list);
			lDialog.setTitle(liDialogTitleId);
			final ListView lListView = (ListView) lDialog.findViewById(R.id.im_buddy_list_lvBuddies);
			lListView.setAdapter(lAdapter);
			lDialog.show();
			lListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
					 Presence lPresence = ((Presence)lAdapter.getItem(aPosition));
					 // An account id that no longer resolves falls back to the primary account, so
					 // lAccount is not null before getNickname.
					 Account lAccount = mAccountsCtrl.getAccount(lPresence.getAccountId());
					if (lAccount == null) {
						lAccount = mAccountsCtrl.getPrimaryAccount(); 
					}
					ImSession loImSession = addNewSession(lAccount.getNickname(), lPresence.getAddress());
					loImSession.setPresence(lPresence);
					// Only SIP recipients are linked to a contact, and only when the buddy is
					// found for that address and account.
					if(lPresence.getAccountType() == EAccountType.Sip){
						SipBuddy loBuddy = (SipBuddy) mBuddyEvents.getBuddy(lPresence.getAddress(), lPresence.getAccountId());
						if(loBuddy != null)								
							loImSession.setContactId(loBuddy.getContactId());								
					}
					EImScreen.eImSessionScreen.setParam(loImSession);
					// The session type is read again at click time, so the target screen follows
					// the mode current when the row is chosen.
					if (mImUICont.getSessionType() == ESessionType.eSMS)
						mImTab.showImScreen(EImScreen.eImSmsScreen);
					else
						mImTab.showImScreen(EImScreen.eImConversationScreen);
					lDialog.dismiss();
				}
			});
		}					
	}
	
	
	/**
	 * Starts the session in the current IM or SMS mode and reloads the adapter so the new row
	 * appears before the caller changes screen.
	 */
	private ImSession addNewSession(String aAccountId, String aRemoteAddress) {
		Log.d(TAG, "addNewSession " + aAccountId + " address " + aRemoteAddress);
		ImSession loReturnValue = mImUICont.startImSession(aAccountId, aRemoteAddress, mImUICont.getSessionType());
		mAdapter.assignData(mImUICont.getAllSessions());
		mAdapter.notifyDataSetChanged();
		return loReturnValue;
	}

	/**
	 * Chooses the header layout from the ImPresence and Sms settings; with both off the header and
	 * session type are left unchanged.
	 */
	private void setSessionScreenHeader(Presence aPresence){
		//Always show presence and Sms
		if(mSettingsUICont.getBool(ESetting.ImPresence) && mSettingsUICont.getBool(ESetting.Sms)){			
			// With both features on, the IM and SMS filter is hidden only on Genband.
			if (mSettingsUICont.genbandEnabled()) {
				mHeader.getSessionFilter().setVisibility(View.GONE);
			}
			mHeader.getPresenceStatus().setImageResource(aPresence.getStatus().getIconResourceId());
			mHeader.getPersonalName().setText(aPresence.getNickname());
			mHeader.getPersonalStatus().setText(aPresence.getPresenceNote());
		}
		else if(mSettingsUICont.getBool(ESetting.ImPresence)){//Show only presence			
			// With presence only, the mode is forced to IM and the filter is hidden, since there
			// is nothing to switch to.
			mImUICont.setSessionType(ESessionType.eIM);
			mHeader.getSessionFilter().setVisibility(View.GONE);
			mHeader.getPresenceStatus().setImageResource(aPresence.getStatus().getIconResourceId());
			mHeader.getPersonalName().setText(aPresence.getNickname());
			mHeader.getPersonalStatus().setText(aPresence.getPresenceNote() + " ");
		}else if(mSettingsUICont.getBool(ESetting.Sms)){//Show only SMS
			// With SMS only, the mode is forced to SMS and every presence widget is hidden along
			// with the filter.
			mImUICont.setSessionType(ESessionType.eSMS);
			mHeader.getSessionFilter().setVisibility(View.GONE);
			mHeader.getPersonalName().setVisibility(View.GONE);
			mHeader.getPersonalStatus().setVisibility(View.GONE);
			mHeader.getPresenceStatus().setVisibility(View.GONE);
		}		
	}
	
	// 'IM' and 'SMS' buttons, e.g. when in IM - 'IM' is pressed and the background is highlighted
	private void _updateSwitchToImAndSmsButtons(boolean bBtnSwitchToSmsChecked) {

		// The selected button gets the pressed drawable and primary text, and the other gets the
		// plain drawable and dimmed gray text.
		int primaryColor = ColorHelper.getPrimaryColor();
		int grayColor = mContext.getResources().getColor(R.color.neutralDimmedTextColor);

		mSwitchToSMS.setBackgroundResource(bBtnSwitchToSmsChecked ? 
				R.drawable.btn_filter_left_pressed : R.drawable.filter_left);
		mSwitchToSMS.setTextColor(bBtnSwitchToSmsChecked ? primaryColor : grayColor);

		mSwitchToIM.setBackgroundResource(bBtnSwitchToSmsChecked ? 
				R.drawable.filter_right : R.drawable.btn_filter_right_pressed);
		mSwitchToIM.setTextColor(bBtnSwitchToSmsChecked ? grayColor : primaryColor);

		// The tint must follow setBackgroundResource, because getBackground returns the drawable
		// that was just set and a later background change would drop the filter.
		mSwitchToSMS.getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);
		mSwitchToIM.getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);		
	}
	

	/**
	 * Tints the header divider and recolors the list selector and the new-session button with the
	 * branding drawables.
	 */
	private void _applyColors() {
		int primaryColor = ColorHelper.getPrimaryColor();
		mHeader.getDivider().setBackgroundColor(primaryColor);
		
		mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
		
		mHeader.getNewImSession().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg));
	}
}
