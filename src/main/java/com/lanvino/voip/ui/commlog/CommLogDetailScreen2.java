/*
 * Shows the details of one call log entry (contact photo, call type, time and duration) above a
 * column of up to eight action buttons, and carries out the action picked. showScreen reads the
 * selected list position from the eLogDetail screen parameter, loads that entry into
 * mCommLogDataObject, calls refresh and then attaches the inflated layout. refresh rebuilds
 * mCommLogEntries from the contact, account registration, video, active call and recording state,
 * and updateButtons binds entry i to button i, storing i as the button tag. onClick reads that tag
 * back to find the entry, so the list and the buttons must come from the same refresh. Log and
 * contact observer callbacks call refresh again, and refresh needs mCommLogDataObject to be set
 * first.
 */
package com.lanvino.voip.ui.commlog;

import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.EBuddyScreen;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CommLogDetailScreen2 extends CommLogBaseScreen implements ICommLogUICtrlObserver, View.OnClickListener, IContactsUICtrlObserver, IContactsAddToExistingCallback{

	public static final String LOG_TAG="LogDetailScreen";
	static int mDtimeColIndex;
	static final int DTIME_COLUMN_INDEX = 0;
	static final int DURATION_COLUMN_INDEX = 1;
	static final int NUMBER_COLUMN_INDEX = 2;
	static final int CALL_TYPE_COLUMN_INDEX = 3;
	
	static final String[] CALL_LOG_PROJECTION = new String[] {
        "account",
        "name",
        "callstat",
        "dtime",
        "number",
        "duration"
    };
	/**
	 * Action entries from the last refresh, in button order. onClick indexes this list with the
	 * button tag, so it must not change between updateButtons and a click.
	 */
	private List<CommLogEntry> mCommLogEntries = new ArrayList<CommLogEntry>();
	/**
	 * Account nickname of the displayed entry, set in refresh and read by CALL and TRANSFER. It
	 * can be null or the literal text "null", and both are turned into an empty nickname before
	 * use.
	 */
	private String mAccountName;
	

	/**
	 * Action codes stored in CommLogEntry.action and dispatched by the switch in onClick.
	 */
	public static final int CALL = 1;
	public static final int ADD = 2;
	public static final int VIEW= 3;
	public static final int UPDATE_EXISTING = 4;
    public static final int TRANSFER= 5;
    public static final int VIDEOCALL=6;
    public static final int CALL_RECORDING=7;
    public static final int DELETE_CALL_RECORDING = 8;

	/**
	 * Entry being displayed, set in showScreen; refresh dereferences it without a null check, so
	 * showScreen must run before any refresh.
	 */
	private CallLogDataObject mCommLogDataObject;
	private Context mContext;

	private ICommLogUICtrlEvents mLogUiCtrl;
    private IPhoneUIEvents mPhoneUiCtrl;
    private IContactsUICtrlEvents mContactsUiCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	/**
	 * Eight buttons; index i here pairs with mButtons[i], mViewsToShowOrHide[i] and the i-th entry
	 * of mCommLogEntries.
	 */
	private int[] mButtonIds = new int[] { R.id.btn0_CommLogDetails,
			R.id.btn1_CommLogDetails, R.id.btn2_CommLogDetails,
			R.id.btn3_CommLogDetails, R.id.btn4_CommLogDetails,R.id.btn5_CommLogDetails,R.id.btn6_CommLogDetails,R.id.btn7_CommLogDetails };
	
	/**
	 * Equals 8 and caps how many actions can be shown.
	 */
	private final int mMaxButtonsCnt = mButtonIds.length;
		
	private Button[] mButtons = new Button[] { null,
				  null, null, null, null,null,null,null };
	
	/**
	 * For index 0 the button itself is shown or hidden; for the other indices it is the layout
	 * wrapping button and divider, so hiding a slot also hides its divider.
	 */
	private int[] mViewIdsToShowOrHide = new int[]	{ 
					R.id.btn0_CommLogDetails, R.id.llButtonAndDivider_1, R.id.llButtonAndDivider_2,
					R.id.llButtonAndDivider_3, R.id.llButtonAndDivider_4 , R.id.llButtonAndDivider_5,
					R.id.llButtonAndDivider_6, R.id.llButtonAndDivider_7 };
	
	private View[] mViewsToShowOrHide = new View[] { null,
		 	null, null, null, null,null,null,null };	        
	
	/**
	 * This and the string array below are indexed directly by call status, so the status must be
	 * 0, 1 or 2 in the order incoming, outgoing, missed.
	 */
	private int[] mResIdsOfCommLogTypeIcon = new int[] { R.drawable.cl_call_incoming,
			R.drawable.cl_call_outgoing,R.drawable.cl_call_missed };
	private int[] mResIdsCommLogTypeString = new int[] {
            R.string.comm_log_incoming_call,
            R.string.comm_log_outgoing_call,
            R.string.comm_log_missed_call};
	private ViewGroup mInflatedView;
	private TextView mCallType;
	private ImageView mCallTypeIcon;
	private TextView mCallTime;
	private TextView mCallDuration;
	private ImageView mContactImage;

	/**
	 * Shown when the number has no contact or the contact has no photo.
	 */
	private Drawable mDefaultPhoto;

	/**
	 * Inflates the layout once, looks up the fixed views, registers as observer of both the log
	 * and the contacts observables, and applies colors. The button lookup loop must run before
	 * _applyColors, which dereferences every mButtons slot.
	 */
	public CommLogDetailScreen2(CommLogTab commLogTab) {
		super(commLogTab);

		mContext = commLogTab.getMainAct();
		mLogUiCtrl = CommLogUICtrl.get(mCommLogTab.getUiController()).getUICtrlEvents();
        mPhoneUiCtrl = commLogTab.getUiController().getPhoneUICBase().getUICtrlEvents();
        mContactsUiCtrl = commLogTab.getUiController().getContactsUICBase().getUICtrlEvents();
        mSettingsUiCtrl = commLogTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
        
        mInflatedView = (ViewGroup)View.inflate(mCommLogTab.getMainAct(), R.layout.comm_log_details_2, null);
                
        //get the TextView that will hold the call type
        mCallType = (TextView) mInflatedView.findViewById(R.id.tvCommLogDetailType_CommLogDetails);
        mCallTypeIcon = (ImageView) mInflatedView.findViewById(R.id.ivCommLogType_CommLogDetails);
        mCallTime =  (TextView) mInflatedView.findViewById(R.id.tvTimeOfTheCall_CommLogDetails);
		mCallDuration = (TextView) mInflatedView.findViewById(R.id.tvCallDuration_CommLogDetails);
        mContactImage = (ImageView) mInflatedView.findViewById(R.id.ivContactImage_CommLogDetails);     
        
        // Both registrations are undone in onDestroyUI and in leaveScreen.
        CommLogUICtrl.get(mCommLogTab.getUiController()).getObservable().attachObserver(this);
        mCommLogTab.getUiController().getContactsUICBase().getObservable().attachObserver(this);
        
        for(int i=0; i<mButtonIds.length; i++) {
        	mButtons[i] = (Button) mInflatedView.findViewById(mButtonIds[i]);
		}
        for(int i=0; i<mViewIdsToShowOrHide.length; i++) {
        	mViewsToShowOrHide[i] = mInflatedView.findViewById(mViewIdsToShowOrHide[i]);
		}    

        mDefaultPhoto = mContext.getResources().getDrawable(R.drawable.default_avatar);

        _applyColors();
	}
	
	@Override
	public ECommLogScreen getScreenType() {		
		return ECommLogScreen.eLogDetail;
	}
	
	@Override
	public void onDestroyUI() {
		CommLogUICtrl.get(mCommLogTab.getUiController()).getObservable().detachObserver(this);
		mCommLogTab.getUiController().getContactsUICBase().getObservable().detachObserver(this);		
	
		mPhoneUiCtrl=null;
		mContext=null;
		mSettingsUiCtrl = null;
	}

	@Override
	public void refresh() {		
		ECommLogScreen.sSetLastVisitedScreen(ECommLogScreen.eLogDetail);
		
        mCommLogEntries.clear();
        mAccountName = null;
        String lNumber = mCommLogDataObject.getNumber();
        int contactID = mContactsUiCtrl.getContactIdByNumber(lNumber);
        String lName = null;
        // In this mode the name comes from the matching contact and falls back to the number
        // formatted by Validator; contactID is only used here.
        if(Utils.isMetaswitch()) {
		    lName = mContactsUiCtrl.getDisplayName(contactID);
		    if(TextUtils.isEmpty(lName))
			    lName = Validator.getMetaswitchFormattedNumber(lNumber);
		} else {
	        // Otherwise the stored name is used, or else the number. Anything from the first '@'
	        // on is dropped, so "1234@host" becomes "1234"; a plain number is formatted with
	        // PhoneNumberUtils.
	        lName = mCommLogDataObject.getName();
	        if (TextUtils.isEmpty(lName)) {
	        	if(lNumber.contains("@")) {
	        		StringTokenizer st = new StringTokenizer(lNumber, "@");
	        		lName = st.nextToken();
	        	} else {
	            	lName = PhoneNumberUtils.formatNumber(lNumber);
	        	}
	        } else {
	        	//remove domain
	        	if(lName.contains("@")) {
	        		StringTokenizer st = new StringTokenizer(lName, "@");
	        		lName = st.nextToken();
	        	} 
	        }
        }

        int callstat=mCommLogDataObject.getCallStatus();
        long ltime = mCommLogDataObject.getTime();
        long callDuration = mCommLogDataObject.getDuration();

        ContactDataBase lContact = mContactsUiCtrl.getBaseContactData(lNumber);
        Bitmap lContactBitmap = null;
        
        
        if (lContact != null){
        	lContactBitmap = lContact.getPhoto();
        }
        // A contact photo has priority; otherwise the default avatar is set, which also replaces
        // any photo left over from an earlier entry.
        if (lContactBitmap != null){
        	mContactImage.setImageBitmap(lContactBitmap);        	
        } else {
        	mContactImage.setImageDrawable(mDefaultPhoto);
        }
        
        mAccountName = mCommLogDataObject.getAccount(); 	        
		// call status 2 is a missed call, which has no duration
		if(callstat == CommLogs.CALL_MISSED) {
			mCallDuration.setVisibility(View.GONE);
		} else {
			mCallDuration.setVisibility(View.VISIBLE);
			mCallDuration.setText(formatDuration(callDuration));
		}
		// Index lookup by call status, as for the string on the next line.
		mCallTypeIcon.setImageResource(mResIdsOfCommLogTypeIcon[callstat]);
		mCallType.setText(LocalString.getStr(mResIdsCommLogTypeString[callstat]));
		// Start and end are both the call time, so one instant is formatted with weekday, date,
		// year and time.
		CharSequence dateClause = DateUtils.formatDateRange(mCommLogTab.getMainAct(), ltime, ltime,  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);        
		mCallTime.setText(dateClause);

		// *** BUTTONS ****
		//if Contact exists - display view
		//else - add & update
		boolean lCaller = mContactsUiCtrl.isNumberExistingInContacts(lNumber);
		// A known contact gets one VIEW button titled with the name. An unknown number gets ADD
		// followed by UPDATE_EXISTING.
		if(lCaller) {
			CommLogEntry lViewCommLogEntry = new CommLogEntry(R.drawable.btn_view__comm_log_details, lName);
			lViewCommLogEntry.action = VIEW;
			lViewCommLogEntry.number = lNumber;
			lViewCommLogEntry.name = lName;
			mCommLogEntries.add(lViewCommLogEntry);   
		} else {
			CommLogEntry lAddCommLogEntry = new CommLogEntry(R.drawable.btn_add__comm_log_details, LocalString.getStr(R.string.addLogToContacts));
			lAddCommLogEntry.action = ADD;
			lAddCommLogEntry.number = lNumber;
			lAddCommLogEntry.name = lName;
			mCommLogEntries.add(lAddCommLogEntry);
			CommLogEntry lUpdateCommLogEntry = new CommLogEntry(R.drawable.btn_update__comm_log_details,LocalString.getStr(R.string.updateExistingLogContactDetails));
			lUpdateCommLogEntry.action = UPDATE_EXISTING;
			lUpdateCommLogEntry.number = lNumber;
			lUpdateCommLogEntry.name = lName;
			mCommLogEntries.add(lUpdateCommLogEntry);   		                   		        
		}

        IAccountsUiCtrlActions accountsCtrl = mCommLogTab.getUiController().getAccountsUICBase().getUICtrlEvents();
        boolean isRegister = false;        
        Account lPrimaryAccount = accountsCtrl.getPrimaryAccount();
                            
		// With no primary account, or one that is not registered, no CALL button is added.
		if(lPrimaryAccount != null) {
			isRegister = lPrimaryAccount.getAccountStatus().isRegistered();
        }
		
		if (isRegister) {			
			CommLogEntry lCallCommLogEntry = new CommLogEntry(R.drawable.btn_call__comm_log_details, lNumber);
			lCallCommLogEntry.number = lNumber;
			lCallCommLogEntry.name = lName;
			lCallCommLogEntry.action = CALL;
			mCommLogEntries.add(lCallCommLogEntry);   
        }
        
        boolean isVideoRegister = false;
        // Picks the account for the video check: an empty or "null" nickname means the primary
        // account, otherwise the account with that nickname.
        String nickname = mCommLogDataObject.getAccount();
        if(nickname == null || nickname.equals("null")) {
        	nickname = "";
        }
        Account acc;
        
        if(nickname.equals("")) {
        	acc = accountsCtrl.getPrimaryAccount();
        } else {       	
        	acc = accountsCtrl.getAccount(nickname);        	
        }
        
        // A video button is offered only if video is enabled for the account, it is registered and
        // AlwaysOfferVideo is off. Given that condition, the assignment below always yields true.
        if(accountsCtrl.isVideoEnabled(acc) && acc.getAccountStatus().isRegistered() && !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
        	isVideoRegister = acc.getAccountStatus().isRegistered();        	        	
        }

		if (isVideoRegister) {			
			CommLogEntry lCallCommLogEntry = new CommLogEntry(R.drawable.btn_camera_comm_log_details, lNumber);			
			lCallCommLogEntry.number = lNumber;
			lCallCommLogEntry.name = lName;
			lCallCommLogEntry.action = VIDEOCALL;
			mCommLogEntries.add(lCallCommLogEntry);			         	
        }

        //check if there is a call to be transfered
        if (mPhoneUiCtrl.getCallCount() == 1){
        	String ltempName = LocalString.getStr(R.string.callTransfer) + " " + lName;
        	CommLogEntry lTransferCommLogEntry = new CommLogEntry(R.drawable.btn_transfer__comm_log_details, ltempName);
			lTransferCommLogEntry.number = lNumber;
			lTransferCommLogEntry.name = lName;
			lTransferCommLogEntry.action = TRANSFER;
			mCommLogEntries.add(lTransferCommLogEntry);   
        }
        
        //show Play Recorded Call and Delete Recorded Call buttons if apropriate.
        if (true == RecordingUtils.recordingFileExistsFromCallLog(mCommLogDataObject.getId())){
        	//show Play Recorded Call
        	CommLogEntry lviewRecordedCall = new CommLogEntry(R.drawable.btn_call_recording__comm_log_details, LocalString.getStr(R.string.tCallRecordingBtn));
			// Both recording entries carry the log id rather than a number, since their actions
			// work on the recording file.
			lviewRecordedCall.callLogId = mCommLogDataObject.getId();
			lviewRecordedCall.action = CALL_RECORDING;
			mCommLogEntries.add(lviewRecordedCall);   

			//Delete Recorded Call
        	CommLogEntry ldeleteRecordedCall = new CommLogEntry(R.drawable.btn_delete_call_recording__comm_log_details, LocalString.getStr(R.string.tDeleteCallRecording));
			ldeleteRecordedCall.callLogId = mCommLogDataObject.getId();
			ldeleteRecordedCall.action = DELETE_CALL_RECORDING;
			mCommLogEntries.add(ldeleteRecordedCall);           	
        }
                    
        // ** BUTTONS FILLING **
        updateButtons(mCommLogEntries);		
	}
	
	@Override
	protected void justPresentedToUser() {
        refresh();
    }

	/**
	 * Shows min(size, 8) buttons and hides the rest. For example, with three entries, slots 3 to 7
	 * are set GONE and slots 0 to 2 get the icon on the right, the text and the click listener.
	 */
	private void updateButtons(List<CommLogEntry> commLogEntries) {
		
		int visibleBtnsCnt;
		if(commLogEntries.size() < mMaxButtonsCnt) {
			visibleBtnsCnt = commLogEntries.size();
		} else {
			// we should properly handle case when commLogEntries.size() >= mMaxButtonsCnt
			visibleBtnsCnt = mMaxButtonsCnt;
		}
		if(visibleBtnsCnt < commLogEntries.size())
			Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CommLogDetailsScreen");
		Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = " + visibleBtnsCnt );
		
//		hide buttons that are not assigned to any commLogEntry
		for(int i=visibleBtnsCnt; i<mButtons.length; i++) {
			mViewsToShowOrHide[i].setVisibility(View.GONE);
		}
		
//		for every visibleBtnsCnt - set proper text and icon, icon position, and setup onClickListener 
		for(int i=0; i<visibleBtnsCnt; i++) {
			Button buttonI = mButtons[i];
			CommLogEntry commLogEntryI = commLogEntries.get(i);
			mViewsToShowOrHide[i].setVisibility(View.VISIBLE);
			buttonI.setCompoundDrawablesWithIntrinsicBounds(0, 0, commLogEntryI.icon, 0);
			buttonI.setText(commLogEntryI.text);
			// Call and video entries use the raw number as text. If ShowUriDomain is off, the text
			// is cut at the first '@'; if it is on, it is cut at the first ';'. So "1234@host;x=y"
			// shows "1234" or "1234@host". The index must be greater than 0, so a leading
			// separator is not cut.
			if(commLogEntryI.icon == R.drawable.btn_call__comm_log_details || commLogEntryI.icon == R.drawable.btn_camera_comm_log_details) { 
				boolean showUriDomain = mCommLogTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain); 
				if(!showUriDomain) {
					int liRemoveFrom = commLogEntryI.text.indexOf("@");
					if( liRemoveFrom > 0)
						buttonI.setText((String) commLogEntryI.text.subSequence(0, liRemoveFrom));
				} else {
					int liRemoveFrom = commLogEntryI.text.indexOf(";");
					if( liRemoveFrom > 0)
						buttonI.setText((String) commLogEntryI.text.subSequence(0, liRemoveFrom));
				}
				
			}
			// The slot index is what onClick uses to find the entry again.
			buttonI.setTag(new Integer(i));
			buttonI.setOnClickListener(this);
		}
	}
	
	@Override
	protected void showScreen() {

		int position = (Integer)ECommLogScreen.eLogDetail.getParam();
		mCommLogDataObject = mLogUiCtrl.getCommLogItem(position);
		refresh();
		mCommLogTab.getFrameLayout().addView(mInflatedView);	
	}
	
	@Override
    public void leaveScreen() {
		Log.i(LOG_TAG, "leaveScreen");
		CommLogUICtrl.get(mCommLogTab.getUiController()).getObservable().detachObserver(this);
		mCommLogTab.getUiController().getContactsUICBase().getObservable().detachObserver(this);		
    }	
    
	/**
	 * Converts duration into string display of minutes / seconds
	 */
	private String formatDuration(long elapsedSeconds) {
		long minutes = 0;
		long seconds = 0;
		if (elapsedSeconds >= 60) {
			minutes = elapsedSeconds / 60;
			elapsedSeconds -= (minutes * 60);
		}
		seconds = elapsedSeconds;
		return mContext.getString(R.string.logMinutesAndSeconds, minutes, seconds);
	}     
    
	public void updateView() {
		refresh();		
	}
	
	@Override
	public void onLogListUpdated() {
		updateView();			
	}

	@Override
	public void onClick(View v) {
		Integer clickedButtonIndex = (Integer) v.getTag();
		CommLogEntry clickedEntry = mCommLogEntries.get(clickedButtonIndex);
		
		int action = clickedEntry.action;
		String number = clickedEntry.number;
		String lName = clickedEntry.name;
		switch (action) {
		case CALL:
			// CALL re-reads the number from the log entry. If the call cannot be placed, the
			// controller's last error is posted to the status bar.
			number = mCommLogDataObject.getNumber();
			String accontNickName = "";
			if(mAccountName != null)
				accontNickName = mAccountName.trim();
			if(accontNickName.equals("null"))
				accontNickName = "";
			if(!mPhoneUiCtrl.call(number, accontNickName)) {
		       		BriaError error = mPhoneUiCtrl.getLastError();
		       		mCommLogTab.getUiController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			

			break;
		case ADD:

			// ADD builds a new contact holding only this number with the softphone subtype, plus
			// the name as first name if one is known.
			PhoneNumber lNumber = new PhoneNumber();
			lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			lNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
			lNumber.setNumber(number);
			
			ContactFullInfo lContact = new ContactFullInfo();
			lContact.getPhones().add(lNumber);
			
			if (!TextUtils.isEmpty(lName)){
				lContact.setFirstName(lName);
			}						
			EBuddyScreen eGBEditContact;
			// A settings flag chooses which edit screen variant is used. The parameter is set
			// before switching tab and showing the screen by ordinal, so the target screen can
			// read it.
			if (mSettingsUiCtrl.genbandEnabled())
				eGBEditContact = EBuddyScreen.eGBEditContact;
			else
				eGBEditContact = EBuddyScreen.eEditContacts;
			eGBEditContact.setParam(lContact);
			mCommLogTab.getMainAct().setActiveTab(EBriaTab.eBuddyListTab);
			mCommLogTab.getMainAct().getActiveTab().showScreen(eGBEditContact.ordinal());
			break;
		case VIEW:
			// A negative id means no contact matched the number, and nothing happens; the same
			// holds if the full contact data comes back null.
			int lContactID = mContactsUiCtrl.getContactIdByNumber(number);
			if(lContactID > -1) {
				lContact = mContactsUiCtrl.getFullContactData(lContactID);
				if  (lContact != null){
					EBuddyScreen eGBViewContact;
					if (mSettingsUiCtrl.genbandEnabled())
						eGBViewContact = EBuddyScreen.eGBViewContact;
					else
						eGBViewContact = EBuddyScreen.eViewContacts;
					eGBViewContact.setParam(lContact);
					mCommLogTab.getMainAct().setActiveTab(EBriaTab.eBuddyListTab);
					mCommLogTab.getMainAct().getActiveTab().showScreen(eGBViewContact.ordinal());
				}
			}			
			break;
		case UPDATE_EXISTING:			
			
			MainAct lMainAct = mCommLogTab.getMainAct();
	        Cursor lCursor;
			try {
				// An empty filter gives a cursor over all contacts. The dialog reports the chosen
				// contact through onExistingContactSelected along with this number, and any
				// failure is rethrown unchecked after logging.
				lCursor = mContactsUiCtrl.getCursorBriaContacts("");
		
		        ContactsAddToExisting lDialog = new ContactsAddToExisting(mContext, lMainAct, lCursor, this, number);
		        lDialog.show();						
			} catch (Exception e) {
				Log.e(LOG_TAG,"caught exception #01");
				throw new RuntimeException(e);
			}			
			break;
		case TRANSFER:
			accontNickName = "";
			if(mAccountName != null)
				accontNickName = mAccountName.trim();
			if(accontNickName.equals("null"))
				accontNickName = "";
			// The call count is checked again because it can change after refresh. The only active
			// call is transferred to this entry's number.
			if (mPhoneUiCtrl.getCallCount() == 1){
				mPhoneUiCtrl.transfer(mPhoneUiCtrl.getCallListCopy().get(0).getCallId(), accontNickName, number, true);
			}
			break;
		case VIDEOCALL:
			// Switches to the phone tab before dialing. The account is taken from the log entry
			// and trimmed, with null or "null" meaning no nickname.
			mCommLogTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
			accontNickName = mCommLogDataObject.getAccount();
			if(accontNickName != null)
				accontNickName = accontNickName.trim();
			if(accontNickName == null || accontNickName.equals("null")) {
	        	accontNickName = "";
	        }
			if(!mPhoneUiCtrl.callVideo(number, accontNickName)) {
		       		BriaError error = mPhoneUiCtrl.getLastError();
		       		mCommLogTab.getUiController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			break;
		case CALL_RECORDING:
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The file can be removed after refresh, so its existence is checked again; if it is
			// gone, the click only logs.
			if (!RecordingUtils.recordingFileExistsFromCallLog(clickedEntry.callLogId)){
				Log.e(LOG_TAG, "user pressed play recording and callRecording does not exist");			
				//was set but it no longer exists
				break;
			}
			String callRecordingPath = RecordingUtils.recordingFilePathFromCallLog(clickedEntry.callLogId);
			File file = new File(callRecordingPath);
			// Opens the recording file by URI with an audio MIME type through ACTION_VIEW, leaving
			// playback to any app that handles it.
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
			
			Log.e(LOG_TAG, "Uri.fromFile(file)=="+Uri.fromFile(file));
			mCommLogTab.getMainAct().startActivity(intent);
			break;
		case DELETE_CALL_RECORDING:
			// Deletion happens only after confirmation in the dialog built by onCreateDialogMine.
			showDialog(R.id.dlgIdConfirmDelCallRecording);
			break;
		default:
			Log.e(LOG_TAG, "No proper action assigned to this item!");
			break;
		}
	}

	@Override
	Dialog onCreateDialogMine(int dlgId) {
				
		Dialog dialog = null;
		if (dlgId == R.id.dlgIdConfirmDelCallRecording){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
			       .setCancelable(true)
			       .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			        	   RecordingUtils.deleteRecordingFileFromCallLog(mCommLogDataObject.getId());
			        	   refresh();
			           }
			       })
			       .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public void onContactListChanged() {
		Log.d(LOG_TAG, "OnContactsSynchronized");
		// Contact changes can switch the buttons between VIEW and ADD/UPDATE_EXISTING and change
		// the photo, so the screen is rebuilt.
		refresh();
	}

	public void onNewContactAdded(ContactData cd) {
		Log.d(LOG_TAG, "onNewContactAdded");
	}

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {
		// Number to Add to the Existing Account.
		PhoneNumber lPhoneNumber = new PhoneNumber();
		lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		lPhoneNumber.setSubType(Phone.TYPE_MOBILE);
		lPhoneNumber.setNumber(aNumber);
		aContactsFullInfo.getPhones().add(lPhoneNumber);
		
		//Send to Edit contact screen.
		EBuddyScreen eGBEditContact;
		if (mSettingsUiCtrl.genbandEnabled())
			eGBEditContact = EBuddyScreen.eGBEditContact;
		else
			eGBEditContact = EBuddyScreen.eEditContacts;
		eGBEditContact.setParam(aContactsFullInfo);
		mCommLogTab.getMainAct().setActiveTab(EBriaTab.eBuddyListTab);
		mCommLogTab.getMainAct().getActiveTab().showScreen(eGBEditContact.ordinal());		
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {}

	private void _applyColors() {
		
		int primaryColor = ColorHelper.getPrimaryColor();
		mInflatedView.findViewById(R.id.divider0_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider1_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider2_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider3_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider4_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider5_CommLogDetails).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.divider6_CommLogDetails).setBackgroundColor(primaryColor);

		mButtons[0].setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg_dimmed__comm_log_details));
		for(int i=1; i<mButtons.length; i++) {
			mButtons[i].setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg));
        }
	}

	@Override
	public void onContactDeleted() {
	}
}
